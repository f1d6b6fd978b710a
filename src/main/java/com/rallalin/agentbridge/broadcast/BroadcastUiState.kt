package com.rallalin.agentbridge.broadcast

/**
 * The voice broadcast the incoming-call screen is showing: whose it is, what it is called, where
 * its recording lives ("tts:<text>" for one spoken on the phone) and whether "Remind" is offered.
 */
data class BroadcastUiState(
    val broadcastId: String,
    val audioUrl: String,
    val fromLabel: String,
    val title: String,
    val allowSnooze: Boolean,
)
