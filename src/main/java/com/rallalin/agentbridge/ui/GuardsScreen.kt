/*
 * Draws the guards screen as one scrolling column of cards for app blocking, the power guard,
 * volume, an agent call, the alarm guard and the uninstall guard. Each card reads the shared agent
 * state from the container's store as lifecycle-aware Compose state. Block, power, volume and call
 * actions go to the container's bus as commands tagged with the source "ui". The uninstall and
 * alarm toggles instead write the store directly, and the alarm card also calls AlarmScheduler.
 * The enforcer, which supplies the tier and capability set that gate most text, is rebuilt on
 * every resume, and a one-second clock keeps the block countdown moving.
 */
package com.rallalin.agentbridge.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallalin.agentbridge.AgentState
import com.rallalin.agentbridge.alarm.AlarmScheduler
import com.rallalin.agentbridge.core.BlockApps
import com.rallalin.agentbridge.core.CallMe
import com.rallalin.agentbridge.core.Capability
import com.rallalin.agentbridge.core.ClearAppBlocks
import com.rallalin.agentbridge.core.ReleaseVolumeLock
import com.rallalin.agentbridge.core.SetPowerGuard
import com.rallalin.agentbridge.core.SetVolume
import com.rallalin.agentbridge.core.VolumeStream
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.power.PowerButtonGuard
import com.rallalin.agentbridge.volume.VolumeController
import com.rallalin.agentbridge.volume.label
import kotlinx.coroutines.delay

/**
 * Every guard, in one scroll.
 *
 * The tier banner near the top lists what this device can do; each section
 * below it says what it does at that tier.
 */
@Composable
fun GuardsScreen(onPickApps: () -> Unit) {
    val context = LocalContext.current
    // The container is the single entry point for the store, the bus, the event log and the
    // enforcer factory used throughout this screen.
    val container = getContainer(context)
    val agentState by container.store.state.collectAsStateWithLifecycle()

    // The enforcer is rebuilt each time the screen resumes, since the
    // capability set (and with it the tier) may have changed meanwhile.
    var tick by remember { mutableIntStateOf(0) }
    // ON_RESUME also fires on the first resume, so the enforcer built during the first composition
    // is replaced once straight away.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { tick++ }
    // Keyed on tick, remember keeps the same enforcer across ordinary recompositions and builds a
    // new one only when tick changes.
    val enforcer = remember(tick) { container.enforcer() }

    // Block length in minutes for the next block, local to this screen and not persisted; it
    // starts at 30 and moves in steps of 15.
    var blockMinutes by remember { mutableStateOf(30) }
    var callMessage by remember { mutableStateOf("Time to stand up and stretch") }
    // The selected stream and the slider position are kept separately; volumeValue starts at 0 and
    // takes the device's level only when a stream button is tapped.
    var volumeStream by remember { mutableStateOf(VolumeStream.MUSIC) }
    var volumeValue by remember { mutableStateOf(0f) }
    // Remembered once, so every recomposition queries levels through the same controller built
    // from this context.
    val volume = remember { VolumeController(context) }
    // One reading per tick, so the active check and the minutes-left figure agree; the tick makes
    // the card count down and end the block on its own. The start handler reads the clock again at
    // click time instead.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Runs for as long as the screen is composed and is cancelled with the composition, so the
    // loop never outlives the screen.
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = System.currentTimeMillis() } }

    LazyColumn(Modifier.fillMaxSize()) {
        item { LastOutcome() }

        item { TierBanner(enforcer.tier.label, enforcer.capabilities) }

        // ---- App blocking -------------------------------------------------
        item {
            SectionCard(
                title = "Block apps",
                blurb = if (Capability.HARD_APP_BLOCK in enforcer.capabilities) {
                    "Shizuku is active, so blocked apps get force-stopped."
                } else {
                    "Blocked apps get covered and you get sent home."
                },
            ) {
                val count = agentState.blockedPackages.size
                Note(
                    if (count == 0) "No apps chosen yet." else "$count app(s) selected.",
                )
                OutlinedButton(onClick = onPickApps, modifier = Modifier.fillMaxWidth()) {
                    Text("Choose apps")
                }

                // Clamped to 15..480 minutes; from 30, two minus taps give 15 and then 15 again,
                // and from 480 a plus tap stays at 480.
                Stepper("For", "$blockMinutes min",
                    { blockMinutes = (blockMinutes - 15).coerceAtLeast(15) },
                    { blockMinutes = (blockMinutes + 15).coerceAtMost(480) },
                )

                // Integer division floors the figure, so 89,999 ms left shows as 1 minute; the
                // floor at 0 keeps a just-expired block from showing a negative count.
                if (agentState.appBlockActive(now)) {
                    Note(
                        "Active — ${((agentState.blockUntilEpochMs - now) / 60_000).coerceAtLeast(0)} minute(s) left.",
                        NoteTone.GOOD,
                    )
                    // Lifting is a command on the bus; which branch this card shows is decided by
                    // agentState on a later recomposition, not by the click.
                    Button(
                        onClick = { container.bus.submit(ClearAppBlocks(), source = "ui") },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Lift the block") }
                } else {
                    // Disabled while no packages are chosen. The end time is now plus minutes ×
                    // 60,000 as a Long, so 30 minutes gives now + 1,800,000 ms.
                    Button(
                        enabled = agentState.blockedPackages.isNotEmpty(),
                        onClick = {
                            container.bus.submit(
                                BlockApps(
                                    packages = agentState.blockedPackages,
                                    untilEpochMs = System.currentTimeMillis() + blockMinutes * 60_000L,
                                ),
                                source = "ui",
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Start the block") }
                }
            }
        }

        // ---- Power guard --------------------------------------------------
        item {
            // Disarming sends an empty reason; only a manual arm carries explanatory text.
            PowerGuardCard(
                context = context,
                armed = agentState.powerGuardArmed,
                capabilities = enforcer.capabilities,
                onArm = { arm ->
                    container.bus.submit(
                        SetPowerGuard(arm, reason = if (arm) "Armed manually from the app." else ""),
                        source = "ui",
                    )
                },
            )
        }

        // ---- Volume -------------------------------------------------------
        item {
            SectionCard("Volume", "Set a stream, and optionally hold it there.") {
                Row(Modifier.fillMaxWidth()) {
                    // Picking a stream loads its current device level into the slider, replacing
                    // whatever value the slider held before.
                    VolumeStream.entries.forEach { stream ->
                        OutlinedButton(
                            onClick = {
                                volumeStream = stream
                                volumeValue = volume.currentLevel(stream).toFloat()
                            },
                            modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                        ) {
                            // The selected stream's button uses the larger label style, which is
                            // the only cue for which stream is active.
                            Text(
                                stream.label,
                                style = if (stream == volumeStream) MaterialTheme.typography.labelLarge
                                else MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

                // The floor of 1 keeps the slider range from collapsing to 0f..0f on a stream that
                // reports a maximum of 0.
                val max = volume.maxLevel(volumeStream).coerceAtLeast(1)
                Note("${volumeStream.label}: ${volumeValue.toInt()} of $max")
                // With max - 1 inner steps the slider snaps to whole levels; a max of 15 gives 14
                // steps and 16 positions, 0 through 15.
                Slider(
                    value = volumeValue,
                    onValueChange = { volumeValue = it },
                    valueRange = 0f..max.toFloat(),
                    steps = (max - 1).coerceAtLeast(0),
                )
                Row(Modifier.fillMaxWidth()) {
                    // Both buttons send the same stream and truncated level and differ only in the
                    // lock flag.
                    Button(
                        onClick = {
                            container.bus.submit(
                                SetVolume(volumeStream, volumeValue.toInt(), lock = false),
                                source = "ui",
                            )
                        },
                        modifier = Modifier.weight(1f).padding(end = 4.dp),
                    ) { Text("Set once") }
                    Button(
                        onClick = {
                            container.bus.submit(
                                SetVolume(volumeStream, volumeValue.toInt(), lock = true),
                                source = "ui",
                            )
                        },
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    ) { Text("Hold open") }
                }

                // The hold note and release button appear only while the state names a locked
                // stream; a null stream hides both.
                agentState.volumeLockStream?.let { held ->
                    Note(
                        "Holding ${held.label} at ${agentState.volumeLockLevel}.",
                        NoteTone.GOOD,
                    )
                    OutlinedButton(
                        onClick = { container.bus.submit(ReleaseVolumeLock(), source = "ui") },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Release the lock") }
                }
            }
        }

        // ---- Call ---------------------------------------------------------
        item {
            SectionCard("Agent call", "A real incoming call, not a notification. Rings over the lock screen.") {
                OutlinedTextField(
                    value = callMessage,
                    onValueChange = { callMessage = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("What it says") },
                )
                // Sends the message text exactly as typed, including an empty string.
                Button(
                    onClick = { container.bus.submit(CallMe(callMessage), source = "ui") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Ring me") }
            }
        }

        item { AlarmGuardCard() }

        item { UninstallGuardCard(enforcer.capabilities) }

        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * The power guard is four stacked layers. Each row shows what the layer is
 * and whether it is held right now. Nothing software-only can stop a forced
 * 10-second restart, so the fourth layer records the shutdown instead.
 */
@Composable
private fun PowerGuardCard(
    context: Context,
    armed: Boolean,
    capabilities: Set<Capability>,
    onArm: (Boolean) -> Unit,
) {
    val hasDisarm = Capability.DISARM_POWER_BUTTON in capabilities
    val hasAccessibility = Capability.DISMISS_POWER_MENU in capabilities
    SectionCard(
        title = "Power-off guard",
        blurb = "Four layers, stacked. Nothing stops a 10-second force-restart — " +
            "that is physics, not a bug — so the last layer makes it not worth doing.",
    ) {
        // The toggle only reports the wanted value through onArm; the armed flag shown here comes
        // back from the agent state.
        ToggleRow("Armed", armed, onChange = onArm)

        // Only layer 1 asks PowerButtonGuard for a live description, and only when the disarm
        // capability is present; otherwise it shows the setup hint.
        LayerRow(
            n = 1,
            name = "Power button disabled",
            active = hasDisarm,
            detail = if (hasDisarm) PowerButtonGuard.describeCurrent(context)
            else "Needs the one-time ADB grant in Setup.",
        )
        LayerRow(
            n = 2,
            name = "Close the power menu",
            active = hasAccessibility,
            detail = if (hasAccessibility) "Covers the power + volume-up combo."
            else "Turn on the accessibility guard in Setup.",
        )
        LayerRow(
            n = 3,
            name = "Lock-task suppression",
            active = Capability.SUPPRESS_POWER_MENU_HARD in capabilities,
            detail = "Needs device owner (Dhizuku). Phase 3.",
        )
        // Layers 3 and 4 show the same detail whatever their state; only the marker and colour
        // follow the capability.
        LayerRow(
            n = 4,
            name = "Record and escalate",
            active = Capability.RECORD_SHUTDOWN in capabilities,
            detail = "Logs the shutdown, then calls you on the next boot.",
        )
    }
}

/**
 * One row per layer: a filled dot in the primary colour when active, a hollow dot in the muted
 * colour otherwise, with the detail indented 20 dp.
 */
@Composable
private fun LayerRow(n: Int, name: String, active: Boolean, detail: String) {
    Column {
        Text(
            "${if (active) "●" else "○"}  Layer $n — $name",
            color = if (active) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 20.dp),
        )
    }
}

/**
 * The uninstall guard toggle, plus notes on how far it actually goes at the
 * current tier.
 */
@Composable
private fun UninstallGuardCard(capabilities: Set<Capability>) {
    val context = LocalContext.current
    val container = getContainer(context)
    val agentState by container.store.state.collectAsStateWithLifecycle()
    // RESIST_UNINSTALL gates the toggle itself, while BLOCK_UNINSTALL only changes the wording and
    // tone of a note.
    val hasResist = Capability.RESIST_UNINSTALL in capabilities
    val hasBlock = Capability.BLOCK_UNINSTALL in capabilities

    SectionCard(
        title = "Resist uninstall",
        blurb = "Removing the app takes every permission with it, so this makes that " +
            "harder to do on impulse.",
    ) {
        // Disabled without the resist capability, though it still shows the stored flag. A change
        // is written straight to the store and recorded in the event log, bypassing the bus.
        ToggleRow(
            label = "Bounce me out of App Info",
            value = agentState.uninstallGuardEnabled,
            enabled = hasResist,
        ) {
            container.store.update { s -> s.copy(uninstallGuardEnabled = it) }
            container.eventLog.record("uninstall_guard", if (it) "enabled" else "disabled")
        }
        if (!hasResist) {
            Note(
                "Needs the accessibility guard — turn it on in Setup.",
                NoteTone.WARN,
            )
        }

        Note(
            "Friction, not a wall. It closes the screen you would uninstall from, " +
                "but anyone patient enough — safe mode, adb, an OEM screen it does " +
                "not recognise — still gets through.",
        )
        // Device owner turns this note GOOD; otherwise it stays NEUTRAL.
        Note(
            if (hasBlock) {
                "Device owner is active, so uninstall is blocked outright."
            } else {
                "A real block needs device owner (Dhizuku), which greys the option out " +
                    "entirely. That is phase 3."
            },
            if (hasBlock) NoteTone.GOOD else NoteTone.NEUTRAL,
        )
        Note(
            "Safety: if this fires, the power button is handed back first. You should " +
                "never end up with a dead power button and no app to fix it.",
        )
    }
}

/**
 * Alarm time and on/off switch. Turning it on schedules the alarm for the
 * chosen time; turning it off cancels it.
 */
@Composable
internal fun AlarmGuardCard() {
    val context = LocalContext.current
    val container = getContainer(context)
    val agentState by container.store.state.collectAsStateWithLifecycle()

    SectionCard(
        title = "Alarm guard",
        blurb = "At this time: arm the power guard, max the alarm volume, then call you.",
    ) {
        // A new time while the guard is on moves the scheduled alarm to it.
        val step = { change: (AgentState) -> AgentState ->
            container.store.update(change)
            val s = container.store.state.value
            if (s.alarmGuardEnabled) AlarmScheduler.schedule(context, s.alarmHour, s.alarmMinute)
        }
        // Adding 23 instead of subtracting 1 keeps the modulo non-negative, so minus at hour 0
        // wraps to 23 and plus at 23 wraps to 0.
        Stepper(
            label = "Hour",
            value = String.format("%02d", agentState.alarmHour),
            onMinus = { step { s -> s.copy(alarmHour = (s.alarmHour + 23) % 24) } },
            onPlus = { step { s -> s.copy(alarmHour = (s.alarmHour + 1) % 24) } },
        )
        // The minute moves by 5 with wraparound but does not snap to multiples of 5: minus from 3
        // gives 58, and plus from 58 gives 3.
        Stepper(
            label = "Minute",
            value = String.format("%02d", agentState.alarmMinute),
            onMinus = { step { s -> s.copy(alarmMinute = (s.alarmMinute + 55) % 60) } },
            onPlus = { step { s -> s.copy(alarmMinute = (s.alarmMinute + 5) % 60) } },
        )

        // The store is updated first, then the alarm is scheduled from the hour and minute
        // collected for this composition, or cancelled when switched off.
        ToggleRow("Enabled", agentState.alarmGuardEnabled) { on ->
            container.store.update { it.copy(alarmGuardEnabled = on) }
            if (on) {
                AlarmScheduler.schedule(context, agentState.alarmHour, agentState.alarmMinute)
            } else {
                AlarmScheduler.cancel(context)
            }
        }
    }
}

/**
 * Lists every capability as a GOOD note, sorted by label so the order is the same on every render.
 */
@Composable
private fun TierBanner(label: String, caps: Set<Capability>) {
    SectionCard(
        title = "Tier: $label",
        blurb = "${caps.size} capabilities available on this device.",
    ) {
        caps.sortedBy { it.label }.forEach { cap ->
            Note("● ${cap.label}", NoteTone.GOOD)
        }
    }
}

/**
 * Shows the detail of the most recent command in the event log; shows
 * nothing if there is none yet.
 */
@Composable
internal fun LastOutcome() {
    val context = LocalContext.current
    // Recomposes whenever the event log's recent list changes, so a new command outcome replaces
    // the previous one.
    val events by getContainer(context).eventLog.recent.collectAsStateWithLifecycle()
    // Takes the first entry whose kind is "command"; if there is none, the early return draws no
    // card at all.
    val last = events.firstOrNull { it.kind == "command" } ?: return
    SectionCard("Last action") {
        Note(last.detail)
    }
}
