package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The agent asks to be called, with a reason.
 */
@Serializable
@SerialName("call_me")
data class CallMe(
    val reason: String,
    override val id: String = newCommandId(),
) : Command
