package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sets a system toggle to the given state.
 *
 * [restoreAfterMinutes] is optional; null (the default) leaves no restore
 * time attached to the command.
 */
@Serializable
@SerialName("set_system_toggle")
data class SetSystemToggle(
    val toggle: SystemToggle,
    val enabled: Boolean,
    val restoreAfterMinutes: Int? = null,
    override val id: String = newCommandId(),
) : Command
