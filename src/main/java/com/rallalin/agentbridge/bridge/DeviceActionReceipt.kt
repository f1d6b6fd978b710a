package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * A record of one action the device carried out for a reply: what it was ([kind]), how it went
 * ([status]), an optional [detail], and the [commandId] it answered, when there was one.
 */
@Serializable
data class DeviceActionReceipt(
    val kind: String,
    val status: String,
    val detail: String? = null,
    val commandId: String? = null,
)
