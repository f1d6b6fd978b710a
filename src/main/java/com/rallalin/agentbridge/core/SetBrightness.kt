/*
 * Command carrying a brightness percentage and an auto flag, which defaults to false when omitted.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("set_brightness")
data class SetBrightness(
    val percent: Int,
    val auto: Boolean = false,
    override val id: String = newCommandId(),
) : Command
