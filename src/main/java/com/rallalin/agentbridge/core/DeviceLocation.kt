package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/**
 * A single location fix reported by the device.
 */
@Serializable
data class DeviceLocation(
    val lat: Double,
    val lng: Double,
    /** Accuracy in meters. */
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val headingDeg: Double? = null,
    /** Epoch milliseconds of the fix. */
    val atEpochMs: Long,
)
