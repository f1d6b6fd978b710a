package com.rallalin.agentbridge.bridge

import com.rallalin.agentbridge.core.DeviceLocation
import kotlinx.serialization.Serializable

/** A location update frame, tagged with the type "location". */
@Serializable
internal data class LocationFrame(
    val location: DeviceLocation,
    val live: Boolean,
    val t: String = "location",
)
