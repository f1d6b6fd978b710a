package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Only localReminders has a default, so decoding input that omits it yields an empty list instead
 * of failing on a missing field.
 */
@Serializable
data class DeviceState(
    val deviceId: String,
    val label: String,
    val tier: String,
    val capabilities: List<String>,
    val appVersion: String,
    val androidSdk: Int,
    val blockedPackages: List<String>,
    val blockedUntilEpochMs: Long?,
    val powerGuardArmed: Boolean,
    val powerGuardReason: String,
    val volumeLocked: Boolean,
    val batteryPercent: Int?,
    val lastSeenEpochMs: Long,
    val availableToggles: List<String>,
    val installedApps: List<InstalledApp>,
    val usage: UsageReport?,
    val nowPlaying: NowPlaying?,
    /** Local reminders currently scheduled on this phone. */
    val localReminders: List<LocalReminderState> = emptyList()
)
