package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Play a stored voice broadcast, fetched from [audioUrl].
 */
@Serializable
@SerialName("broadcast_voice")
data class BroadcastVoice(
    val broadcastId: String,
    val audioUrl: String,
    val fromLabel: String = "Your household",
    val title: String = "",
    val allowSnooze: Boolean = true,
    override val id: String = newCommandId(),
) : Command
