package com.rallalin.agentbridge.pairing

import kotlinx.serialization.Serializable

/**
 * Sent by the phone to bind this device to a terminal session.
 */
@Serializable
data class PairingRequest(
    val code: String,
    val deviceId: String,
    val label: String,
    val fcmToken: String?,
)
