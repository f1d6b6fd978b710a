package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Bridge frame answering a `ping`.
 */
@Serializable
internal data class PongFrame(val t: String = "pong")
