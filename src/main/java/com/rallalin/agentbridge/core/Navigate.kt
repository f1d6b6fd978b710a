package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The agent navigates the device by performing the given [action].
 */
@Serializable
@SerialName("navigate")
data class Navigate(
    val action: NavAction,
    override val id: String = newCommandId(),
) : Command
