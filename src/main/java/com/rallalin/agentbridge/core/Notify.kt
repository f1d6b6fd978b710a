package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The agent posts a notification to the user. */
@Serializable
@SerialName("notify")
data class Notify(
    val title: String,
    val text: String = "",
    override val id: String = newCommandId(),
) : Command
