package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Device → server: identify. Carries the device's FCM token if it already has
 * one, and the [userToken] credential when present.
 */
@Serializable
data class HelloFrame(
    val role: String,
    val token: String,
    val state: DeviceState?,
    val fcmToken: String?,
    val userToken: String = "",
    val t: String = "hello",
)
