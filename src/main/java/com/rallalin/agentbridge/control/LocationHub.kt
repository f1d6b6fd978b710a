package com.rallalin.agentbridge.control

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder for whether background location tracking is on and at
 * what interval.
 */
object LocationHub {

    /**
     * Whether and how often to track in the background. [Tracking.intervalSeconds]
     * is clamped to 2..120 seconds by [set].
     */
    private val _tracking = MutableStateFlow(Tracking(on = false, intervalSeconds = 8))
    val tracking: StateFlow<Tracking> = _tracking.asStateFlow()

    fun set(on: Boolean, intervalSeconds: Int) {
        // Out-of-range intervals are clamped rather than rejected: 0 becomes 2 and 300 becomes
        // 120.
        _tracking.value = Tracking(on, intervalSeconds.coerceIn(2, 120))
    }

    /**
     * [set] is the only writer, so every published value holds an interval within 2..120.
     */
    data class Tracking(val on: Boolean, val intervalSeconds: Int)
}
