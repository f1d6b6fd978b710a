package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// -- Device -----------------------------------------------------------------

@SerialName("get_device_info")
@Serializable
data class GetDeviceInfo(override val id: String = newCommandId()) : Command
