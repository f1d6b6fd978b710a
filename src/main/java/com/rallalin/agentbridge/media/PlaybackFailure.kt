package com.rallalin.agentbridge.media

import com.rallalin.agentbridge.core.ErrorCode

/**
 * Why the player stopped: [reason] is the sentence shown to the user and sent to the agent,
 * [errorCode] the typed code that goes with it.
 */
data class PlaybackFailure(val reason: String, val errorCode: ErrorCode)
