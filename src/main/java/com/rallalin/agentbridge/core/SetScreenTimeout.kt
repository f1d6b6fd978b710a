/*
 * Command carrying a nullable screen timeout in seconds, encoded under "set_screen_timeout", with
 * a fresh newCommandId() when no id is given.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("set_screen_timeout")
data class SetScreenTimeout(
    val seconds: Int?,
    override val id: String = newCommandId(),
) : Command
