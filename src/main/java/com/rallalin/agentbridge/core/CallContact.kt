package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Place a call to the given [Recipient], with an optional reason.
 */
@Serializable
@SerialName("call_contact")
data class CallContact(
    val to: Recipient,
    val reason: String = "",
    override val id: String = newCommandId(),
) : Command
