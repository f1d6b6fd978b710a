/*
 * Serializable snapshot of current playback: video, position, nullable duration, playing state,
 * and queue position.
 */
package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

@Serializable
data class NowPlaying(
    val videoId: String,
    val title: String,
    val uploader: String,
    val positionSeconds: Int,
    val durationSeconds: Int?,
    val playing: Boolean,
    val queueLength: Int,
    val queueIndex: Int,
)
