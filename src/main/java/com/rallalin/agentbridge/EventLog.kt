package com.rallalin.agentbridge

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the app did lately, newest first, for the screens to show. */
class EventLog {
    data class Entry(val kind: String, val detail: String, val atEpochMs: Long)

    private val _recent = MutableStateFlow<List<Entry>>(emptyList())
    val recent: StateFlow<List<Entry>> = _recent.asStateFlow()

    fun record(kind: String, detail: String) {
        val entry = Entry(kind, detail, System.currentTimeMillis())
        _recent.update { (listOf(entry) + it).take(KEEP) }
    }

    private companion object {
        const val KEEP = 100
    }
}
