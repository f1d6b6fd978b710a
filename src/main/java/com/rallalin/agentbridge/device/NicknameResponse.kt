/*
 * Serializable record of a device's id, nickname and label; kotlinx decoding fills any missing
 * field with an empty string.
 */
package com.rallalin.agentbridge.device

import kotlinx.serialization.Serializable

@Serializable
data class NicknameResponse(
    val deviceId: String = "",
    val nickname: String = "",
    val label: String = ""
)
