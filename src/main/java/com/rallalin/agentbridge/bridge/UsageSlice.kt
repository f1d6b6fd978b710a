/*
 * Serializable per-package usage entry: label, foreground milliseconds and launch count.
 */
package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

@Serializable
data class UsageSlice(
    val packageName: String,
    val label: String,
    val foregroundMs: Long,
    val launches: Int,
)
