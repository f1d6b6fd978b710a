/*
 * A serializable command asking to play media tracks in a given mode, starting at a chosen track.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("play_media")
data class PlayMedia(
    val tracks: List<MediaTrack>,
    val mode: MediaMode,
    val startIndex: Int = 0,
    val startAtSeconds: Int? = null,
    override val id: String = newCommandId(),
) : Command
