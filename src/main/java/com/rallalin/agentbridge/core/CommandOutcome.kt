/*
 * Holds one device command's result as a serializable record with identity, status, tier and
 * timestamp; the detail, enable hint, error code and duration default to null, and the device id
 * defaults to empty.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/** Result of running one command on the device. */
@Serializable
data class CommandOutcome(
    val id: String,
    val kind: String,
    val status: Status,
    val tier: String,
    val atEpochMs: Long,
    val detail: String? = null,
    val howToEnable: String? = null,
    val deviceId: String = "",
    val errorCode: ErrorCode? = null,
    val tookMs: Long? = null,
) {
    /**
     * Marked serializable so the status encodes with the outcome's other fields.
     */
    @Serializable enum class Status { APPLIED, PARTIAL, UNSUPPORTED, FAILED }
}
