/*
 * A command that carries one media action; as a Command it is tagged "media_control" when encoded.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("media_control")
data class MediaControl(
    val action: MediaAction,
    override val id: String = newCommandId(),
) : Command
