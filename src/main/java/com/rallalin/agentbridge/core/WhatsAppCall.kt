package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Place a WhatsApp call (audio or video, per [video]).
 */
@Serializable
@SerialName("whatsapp_call")
data class WhatsAppCall(
    val to: Recipient,
    val video: Boolean = false,
    override val id: String = newCommandId(),
) : Command
