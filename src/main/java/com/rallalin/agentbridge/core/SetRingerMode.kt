/*
 * Command requesting a ringer mode, encoded under the "set_ringer_mode" type tag, with a fresh
 * newCommandId() when no id is given.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("set_ringer_mode")
data class SetRingerMode(
    val mode: RingerMode,
    override val id: String = newCommandId(),
) : Command
