/*
 * Describes a serializable reminder command: first firing time in epoch milliseconds, plus
 * optional minute or day repeats, run limit and end time.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name tags this class as a Command subtype; when a payload omits id, decoding fills it
 * from newCommandId().
 */
@Serializable
@SerialName("schedule_local_reminder")
data class ScheduleLocalReminder(
    val reminderId: String,
    val title: String,
    val text: String = "",
    val firstAtEpochMs: Long,
    val everyMinutes: Int? = null,
    val everyDays: Int? = null,
    val maxRuns: Int? = null,
    val endAtEpochMs: Long? = null,
    override val id: String = newCommandId(),
) : Command
