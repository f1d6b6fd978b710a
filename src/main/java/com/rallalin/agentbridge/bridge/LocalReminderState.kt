/*
 * Holds one reminder's serializable state: its next time, repeat interval, run limits, run count
 * and end time.
 */
package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each property under its name by default, so renaming one changes
 * the stored keys.
 */
@Serializable
data class LocalReminderState(
    val reminderId: String,
    val title: String,
    val text: String,
    val nextAtEpochMs: Long?,
    val everyMinutes: Int?,
    val everyDays: Int?,
    val maxRuns: Int?,
    val runsSoFar: Int,
    val endAtEpochMs: Long?,
)
