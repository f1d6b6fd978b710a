package com.rallalin.agentbridge.media

import com.rallalin.agentbridge.core.MediaMode
import com.rallalin.agentbridge.core.MediaTrack

/**
 * What the player is doing.
 */
data class PlaybackState(
    val track: MediaTrack,
    val mode: MediaMode,
    val playing: Boolean,
    val durationMs: Long?,
    val queueIndex: Int,
    val queueLength: Int,
    /** Non-null when the last track failed to play. */
    val failure: PlaybackFailure?,
)
