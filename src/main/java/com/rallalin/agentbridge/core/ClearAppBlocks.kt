package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lift every app block now. */
@Serializable
@SerialName("clear_app_blocks")
data class ClearAppBlocks(override val id: String = newCommandId()) : Command
