/*
 * Command carrying a text message and its recipient, tagged send_sms when serialized
 * polymorphically.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("send_sms")
data class SendSms(
    val to: Recipient,
    val text: String,
    override val id: String = newCommandId(),
) : Command
