/*
 * Command carrying one enabled flag, tagged set_dnd; an omitted id gets a fresh newCommandId.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("set_dnd")
data class SetDnd(
    val enabled: Boolean,
    override val id: String = newCommandId(),
) : Command
