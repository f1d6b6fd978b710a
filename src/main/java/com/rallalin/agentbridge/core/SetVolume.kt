/*
 * Serializable command, tagged "set_volume", that sets one volume stream to an integer level,
 * unlocked unless requested.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("set_volume")
data class SetVolume(
    val stream: VolumeStream,
    val level: Int,
    val lock: Boolean = false,
    override val id: String = newCommandId(),
) : Command
