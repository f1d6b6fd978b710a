/*
 * Shows a call-style, full-screen prompt for whichever broadcast BroadcastRegistry.state currently
 * holds, and closes itself when that state is null. The ringer, player and the
 * answered/loudspeaker flags are remembered with the incoming state as their key, so a new
 * broadcast gets fresh objects and fresh flags, and the old ones are stopped and released.
 * Answering stops the ringtone and starts playback, and the player's flows then drive the status
 * text. Decline, End, Snooze and the ring timeout all finish through reportAndFinish, which
 * launches the ack on the container's scope, clears the registry and finishes the Activity.
 */
package com.rallalin.agentbridge.broadcast

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallalin.agentbridge.container
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The full-screen incoming-call UI for a voice broadcast, shown over the lock screen.
 *
 *   ringing  → call chrome + ringtone + Decline / Answer
 *   answered → the clip plays; Speaker / Repeat / Remind / End
 *
 * Decline acks "declined", End acks "heard", Snooze hands the broadcast to [BroadcastSnooze]
 * and acks "snoozed_<N>m".
 */
class BroadcastActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist on Activity only from API 27 (O_MR1), so on
        // older devices this block is skipped and no lock-screen flags are set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        setContent {
            // collectAsStateWithLifecycle collects the registry flow only while the lifecycle is
            // at least STARTED, and recomposes this whole block whenever a new state is emitted.
            val stateOrNull by BroadcastRegistry.state.collectAsStateWithLifecycle()
            val incoming = stateOrNull
            // A null state covers both an empty launch and the clear() done in reportAndFinish, so
            // either one closes the screen.
            if (incoming == null) {
                // Nothing to show: close.
                LaunchedEffect(Unit) { finish() }
                return@setContent
            }
            // Remembered per broadcast: call-mes all share the blank id, so the whole state is the key.
            val ringer = remember(incoming) { Ringer(applicationContext) }
            // Keyed like the ringer, so the player for a replaced broadcast is released by the
            // DisposableEffect below and a new one is built for the new audioUrl.
            val player = remember(incoming) { BroadcastPlayer(applicationContext, incoming.audioUrl) }
            var answered by remember(incoming) { mutableStateOf(false) }
            var loudspeaker by remember(incoming) { mutableStateOf(false) }

            // These four player flows feed only statusLine, and they are re-read whenever the
            // player emits.
            val playing by player.playing.collectAsStateWithLifecycle()
            val finishedOnce by player.finishedOnce.collectAsStateWithLifecycle()
            val currentPlay by player.currentPlay.collectAsStateWithLifecycle()
            val error by player.error.collectAsStateWithLifecycle()

            // Ring until answered; tear down audio/player when the composition leaves.
            DisposableEffect(incoming) {
                // Read once when the effect starts. A new broadcast resets answered to false, so
                // each new broadcast rings.
                if (!answered) ringer.start()
                // This runs when incoming changes or the composition leaves, for example on
                // finish(), so neither ringtone nor audio from one broadcast outlives it.
                onDispose {
                    ringer.stop()
                    player.release()
                }
            }
            // Unanswered after the ringing timeout: stop ringing and decline.
            LaunchedEffect(incoming) {
                // The delay is 45 seconds and is keyed on incoming, so a replacement broadcast
                // restarts the full timeout. The coroutine is cancelled if the composition leaves
                // first.
                delay(RING_TIMEOUT_MS)
                // answered is a delegated State, so this reads its value after the delay, not at
                // launch. An answer within the timeout therefore prevents the decline.
                if (!answered) {
                    ringer.stop()
                    reportAndFinish(incoming.broadcastId, "declined")
                }
            }

            Surface(modifier = Modifier.fillMaxSize(), color = callBg) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 28.dp, vertical = 40.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(48.dp))
                    Box(
                        modifier = Modifier
                            .size(112.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF243049)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sender's initial; a bullet when the label is blank.
                        val initial = incoming.fromLabel.trim().take(1).uppercase()
                        Text(text = initial.ifBlank { "•" }, color = onDark, fontSize = 44.sp)
                    }
                    Text(
                        text = incoming.fromLabel,
                        color = onDark,
                        fontSize = 28.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 20.dp),
                    )
                    Text(
                        text = statusLine(answered, playing, finishedOnce, currentPlay, player.totalPlays, incoming.title, error),
                        color = dimText,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp),
                    )

                    // The weighted spacer takes all leftover height in the column, which pins the
                    // control rows to the bottom edge.
                    Spacer(Modifier.weight(1f))

                    if (!answered) {
                        RingingControls(
                            onDecline = { decline(ringer, player) },
                            onAnswer = {
                                ringer.stop()
                                answered = true
                                player.play(3)
                            },
                        )
                    } else {
                        // onToggleSpeaker flips loudspeaker first and then hands the new value to
                        // the player, so the button label and the audio route stay in step.
                        AnsweredControls(
                            loudspeaker = loudspeaker,
                            allowSnooze = incoming.allowSnooze,
                            onToggleSpeaker = {
                                loudspeaker = !loudspeaker
                                player.setLoudspeaker(loudspeaker)
                            },
                            onRepeat = { player.repeat() },
                            onSnooze = { mins -> snooze(incoming, mins, ringer, player) },
                            onEnd = { end(incoming, ringer, player) },
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun RingingControls(onDecline: () -> Unit, onAnswer: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            RoundAction(label = "Decline", icon = Icons.Filled.CallEnd, color = declineRed, onClick = onDecline)
            RoundAction(label = "Answer", icon = Icons.Filled.Call, color = answerGreen, onClick = onAnswer)
        }
    }

    @Composable
    private fun AnsweredControls(
        loudspeaker: Boolean,
        allowSnooze: Boolean,
        onToggleSpeaker: () -> Unit,
        onRepeat: () -> Unit,
        onSnooze: (Int) -> Unit,
        onEnd: () -> Unit,
    ) {
        // Not keyed on the broadcast, but it lives only while AnsweredControls is composed, so
        // each newly answered broadcast starts with the minute picker closed.
        var snoozeOpen by remember { mutableStateOf(false) }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                RoundControl(
                    label = if (loudspeaker) "Speaker on" else "Speaker",
                    icon = if (loudspeaker) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                    active = loudspeaker,
                    onClick = onToggleSpeaker,
                )
                RoundControl(label = "Repeat", icon = Icons.Filled.Refresh, active = false, onClick = onRepeat)
                // When snooze is not allowed the Remind button is absent, and since it is the only
                // thing that toggles snoozeOpen, the minute row never appears.
                if (allowSnooze) {
                    RoundControl(
                        label = "Remind",
                        icon = Icons.Filled.Snooze,
                        active = snoozeOpen,
                        onClick = { snoozeOpen = !snoozeOpen },
                    )
                }
            }
            if (snoozeOpen) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each option passes its minutes straight to onSnooze. For example, 15 leads
                    // to BroadcastSnooze.snooze(..., 15) and the ack "snoozed_15m".
                    listOf(5, 15, 30, 60).forEach { mins ->
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color(0xFF243049))
                                .clickable { onSnooze(mins) }
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Values under 60 read like "30m", and 60 reads "1h". The ack still
                            // uses minutes, as "snoozed_60m".
                            Text(text = if (mins < 60) "${mins}m" else "1h", color = onDark, fontSize = 14.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(36.dp))
            RoundAction(label = "End", icon = Icons.Filled.CallEnd, color = declineRed, onClick = onEnd)
            Spacer(Modifier.height(12.dp))
        }
    }

    /**
     * A 72dp filled circle used for the call-level actions (Decline, Answer, End), with the label
     * repeated as the icon's content description.
     */
    @Composable
    private fun RoundAction(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(color)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(32.dp))
            }
            Text(text = label, color = dimText, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }

    /**
     * A 60dp toggle-style button. active inverts it to a light background with the icon in the
     * call background colour.
     */
    @Composable
    private fun RoundControl(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(if (active) onDark else Color(0xFF243049))
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = label, tint = if (active) callBg else onDark, modifier = Modifier.size(26.dp))
            }
            Text(text = label, color = dimText, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }

    /**
     * The branches are checked in order, so an error shows only once answered and while neither
     * playing nor finishedOnce is true. For example, answered with playing=true, currentPlay=2 and
     * totalPlays=3 gives "Playing — 2 of 3", and totalPlays=1 gives "Playing…".
     */
    private fun statusLine(
        answered: Boolean,
        playing: Boolean,
        finishedOnce: Boolean,
        currentPlay: Int,
        totalPlays: Int,
        title: String,
        error: String?,
    ): String = when {
        !answered -> if (title.isNotBlank()) "Voice message · $title" else "Incoming voice message…"
        playing -> if (totalPlays > 1) "Playing — $currentPlay of $totalPlays" else "Playing…"
        finishedOnce -> "Message ended · Repeat to hear it again"
        error != null -> error
        else -> "Connecting…"
    }

    // --- decisions ---

    private fun decline(ringer: Ringer, player: BroadcastPlayer) {
        // Ringer and player are stopped before leaving, so no audio continues while the Activity
        // finishes.
        ringer.stop()
        player.release()
        // Decline reads the id back from the registry rather than taking the state, so if the
        // registry is already empty the id is blank and no ack is sent.
        reportAndFinish(currentId(), "declined")
    }

    private fun end(state: BroadcastUiState, ringer: Ringer, player: BroadcastPlayer) {
        ringer.stop()
        // Unlike snooze, End schedules nothing and only reports "heard".
        player.release()
        reportAndFinish(state.broadcastId, "heard")
    }

    private fun snooze(state: BroadcastUiState, minutes: Int, ringer: Ringer, player: BroadcastPlayer) {
        ringer.stop()
        player.release()
        // The reminder is handed off before the ack is launched and the registry is cleared, so
        // BroadcastSnooze receives the full state while it is still in hand.
        BroadcastSnooze.snooze(applicationContext, state, minutes)
        reportAndFinish(state.broadcastId, "snoozed_${minutes}m")
    }

    /**
     * Returns the blank string when no broadcast is registered, which reportAndFinish treats as
     * "no ack".
     */
    private fun currentId(): String = BroadcastRegistry.state.value?.broadcastId ?: ""

    /**
     * Acks the decision on the container's scope so the ack outlives this Activity, then clears the
     * broadcast and finishes. A blank id sends no ack.
     */
    private fun reportAndFinish(broadcastId: String, action: String) {
        // A blank id only skips the ack. The registry is still cleared and the Activity still
        // finishes.
        if (broadcastId.isNotBlank()) {
            // The container's scope is not bound to this Activity, so finish() on the next lines
            // does not cancel the report.
            applicationContext.container.scope.launch {
                BroadcastAck.report(applicationContext, broadcastId, action)
            }
        }
        // Clearing makes the registry state null, which the composition also treats as a signal to
        // close. finish() is called directly so closing does not wait for recomposition.
        BroadcastRegistry.clear()
        finish()
    }

    /**
     * The dark call palette shared by the screen and the round buttons.
     */
    private val callBg = Color(0xFF0B1020)
    private val onDark = Color(0xFFECEFF4)
    private val dimText = Color(0xFF9AA4B2)
    private val answerGreen = Color(0xFF2E7D32)
    private val declineRed = Color(0xFFC62828)

    private companion object {
        /** Ringing timeout in milliseconds. */
        const val RING_TIMEOUT_MS = 45_000L
    }
}
