package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cancel an on-device reminder by its id.
 */
@Serializable
@SerialName("cancel_local_reminder")
data class CancelLocalReminder(
    val reminderId: String,
    override val id: String = newCommandId(),
) : Command
