/*
 * Serializable Command, tagged update_app, whose only field is an id defaulting to newCommandId().
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("update_app")
data class UpdateApp(
    override val id: String = newCommandId(),
) : Command
