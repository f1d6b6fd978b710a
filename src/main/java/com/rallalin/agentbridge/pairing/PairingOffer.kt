package com.rallalin.agentbridge.pairing

import kotlinx.serialization.Serializable

/**
 * The pairing offer the phone uses to complete pairing.
 *
 * @param url signaling-server base URL.
 * @param code pairing code.
 * @param expiresAtEpochMs wall-clock time after which the code is invalid.
 * @param serverLabel optional human label for the host shown during pairing.
 */
@Serializable
data class PairingOffer(
    val url: String,
    val code: String,
    val expiresAtEpochMs: Long,
    val serverLabel: String = "",
)
