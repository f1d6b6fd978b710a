package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Start or stop location tracking. `intervalSeconds` is the sampling
 * interval while tracking is on.
 */
@Serializable @SerialName("set_location_tracking")
data class SetLocationTracking(
    val on: Boolean,
    val intervalSeconds: Int = 8,
    override val id: String = newCommandId(),
) : Command
