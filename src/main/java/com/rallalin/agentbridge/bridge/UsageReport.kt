/*
 * Serializable usage summary for an epoch-millisecond window: foreground total, unlocks and
 * per-package slices.
 */
package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

@Serializable
data class UsageReport(
    val fromEpochMs: Long,
    val toEpochMs: Long,
    val totalForegroundMs: Long,
    val unlocks: Int,
    val slices: List<UsageSlice>,
)
