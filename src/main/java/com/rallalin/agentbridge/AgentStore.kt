package com.rallalin.agentbridge

import android.content.Context
import com.rallalin.agentbridge.core.VolumeStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The phone's settings and guard state, as the screens and the handlers share them. */
@Serializable
data class AgentState(
    val deviceToken: String = "",
    /** The bridge's ws:// or wss:// address. */
    val serverUrl: String = "",
    val serverLabel: String = "",
    val pairedAtEpochMs: Long = 0L,
    val fcmToken: String = "",
    val enrollFingerprint: String = "",
    /** The console auto-enrolment asks first. */
    val enrollConsoleUrl: String = "https://enroll-console.example",
    /** Blank means the updater's built-in address. */
    val updateManifestUrl: String = "",
    val blockedPackages: Set<String> = emptySet(),
    val blockUntilEpochMs: Long = 0L,
    val powerGuardArmed: Boolean = false,
    val powerGuardReason: String = "",
    /** When the phone was shut down while the power guard was armed; 0 once escalated. */
    val shutdownRecordedAtEpochMs: Long = 0L,
    val volumeLockStream: VolumeStream? = null,
    val volumeLockLevel: Int = 0,
    val uninstallGuardEnabled: Boolean = false,
    val alarmHour: Int = 7,
    val alarmMinute: Int = 0,
    val alarmGuardEnabled: Boolean = false,
) {
    /** A block is on while some app is chosen and its end lies ahead. */
    fun appBlockActive(now: Long): Boolean = blockedPackages.isNotEmpty() && blockUntilEpochMs > now
}

/** [AgentState] kept in SharedPreferences, so it survives a restart. */
class AgentStore(context: Context) {
    private val prefs = context.getSharedPreferences("agent_state", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow(
        prefs.getString(KEY, null)
            ?.let { runCatching { json.decodeFromString(AgentState.serializer(), it) }.getOrNull() }
            ?: AgentState(),
    )
    val state: StateFlow<AgentState> = _state.asStateFlow()

    fun update(change: (AgentState) -> AgentState) {
        _state.update(change)
        prefs.edit().putString(KEY, json.encodeToString(AgentState.serializer(), _state.value)).apply()
    }

    private companion object {
        const val KEY = "state"
    }
}
