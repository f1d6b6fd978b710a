/*
 * Media playback actions that a command can ask for, each stored under its lowercase name.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaAction {
    /**
     * The wire value is "play", not "PLAY"; decoding any other spelling fails.
     */
    @SerialName("play") PLAY,
    @SerialName("pause") PAUSE,
    @SerialName("next") NEXT,
    @SerialName("previous") PREVIOUS,
    @SerialName("stop") STOP,
}
