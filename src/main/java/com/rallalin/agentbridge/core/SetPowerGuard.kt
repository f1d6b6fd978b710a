package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Arm or disarm the power guard. The reason is freeform text.
 */
@Serializable @SerialName("set_power_guard")
data class SetPowerGuard(
    val armed: Boolean,
    val reason: String = "",
    override val id: String = newCommandId(),
) : Command
