/*
 * Audio or video media mode, encoded as "audio" or "video".
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaMode {
    @SerialName("audio") AUDIO,
    @SerialName("video") VIDEO,
}
