package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Open the WhatsApp chat with [text] typed, and press send where the accessibility guard can. */
@Serializable
@SerialName("whatsapp_message")
data class WhatsAppMessage(
    val to: Recipient,
    val text: String,
    override val id: String = newCommandId(),
) : Command
