package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sets the torch to a fixed on/off state.
 */
@Serializable
@SerialName("set_torch")
data class SetTorch(
    val on: Boolean,
    override val id: String = newCommandId(),
) : Command
