package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Bridge frame answering a `ping`.
 */
@Serializable
private data class PongFrame(val t: String = "pong")
