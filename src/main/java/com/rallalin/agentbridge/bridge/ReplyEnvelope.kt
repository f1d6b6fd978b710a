package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Envelope returned by the agent. Every field optional except `reply`.
 */
@Serializable
data class ReplyEnvelope(
    val reply: String,
    val speech: Speech? = null,
    val intent: String = "chat",
    val mood: String = "calm",
    val deviceActions: List<DeviceActionReceipt> = emptyList(),
    val needsUser: NeedsUser? = null,
    val followUpAt: String? = null,
    val tags: List<String> = emptyList(),
)
