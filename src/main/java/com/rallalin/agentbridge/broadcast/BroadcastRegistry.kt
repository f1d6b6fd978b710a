/*
 * Holds the single ringing broadcast as a StateFlow that starts at null. show writes the state and
 * then launches BroadcastActivity, and clear sets it back to null. A second show replaces the
 * first state, since only one value is kept.
 */
package com.rallalin.agentbridge.broadcast

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one broadcast currently ringing, shared between whoever raises it (the command handler, a
 * snooze alarm) and [BroadcastActivity], which closes itself once this goes back to null.
 */
object BroadcastRegistry {

    /**
     * Only this object can change the value; everyone else observes the read-only view below.
     */
    private val _state = MutableStateFlow<BroadcastUiState?>(null)
    val state: StateFlow<BroadcastUiState?> = _state.asStateFlow()

    /** Make [state] the current broadcast and bring up the call screen for it. */
    fun show(context: Context, state: BroadcastUiState) {
        // Set before the start, so the Activity's first composition already sees it.
        _state.value = state
        // NEW_TASK because callers hold the application context or a receiver's, not an Activity.
        context.startActivity(
            Intent(context, BroadcastActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Nothing is ringing any more. */
    fun clear() {
        _state.value = null
    }
}
