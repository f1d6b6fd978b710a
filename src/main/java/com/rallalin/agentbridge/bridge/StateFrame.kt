package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Frame carrying the device state. t is the frame type and defaults to "state".
 */
@Serializable internal data class StateFrame(val state: DeviceState, val t: String = "state")
