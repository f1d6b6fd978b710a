/*
 * Serializable Command, tagged unlock_screen in encoded form, holding an optional reason (empty by
 * default) and an id from newCommandId().
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("unlock_screen")
data class UnlockScreen(
    val reason: String = "",
    override val id: String = newCommandId(),
) : Command
