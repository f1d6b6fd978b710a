/*
 * Shows whether this phone is paired with an agent server, the live bridge connection and push
 * wake status, and offers enrollment, manual pairing or forgetting the server. It collects two
 * flows from the app container, the store's state and the bridge connection, so the card
 * recomposes whenever either one changes. A one-time effect fetches the push token and passes it
 * to Push.remember with the store. Two remembered flags control which full-screen dialog is open,
 * and the enroll flow's manual path switches from one flag to the other.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallalin.agentbridge.bridge.ConnectionState
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.push.Push
import java.text.DateFormat
import java.util.Date

/**
 * The pairing surface: connection status, push wake status, and the buttons
 * to find, replace or forget the agent server.
 *
 * "Find my agent" opens the enroll flow in a full-screen dialog; the manual
 * pairing screen is reached from inside that flow.
 */
@Composable
fun ServerCard() {
    val context = LocalContext.current
    // The container looked up from the context supplies both the store and the bridge used
    // throughout the card.
    val container = getContainer(context)
    val agentState by container.store.state.collectAsStateWithLifecycle()
    val connection by container.bridge.connection.collectAsStateWithLifecycle()

    // Plain remember keeps these flags across recompositions but not across a configuration change
    // that recreates the activity.
    var showEnroll by remember { mutableStateOf(false) }
    var showPairing by remember { mutableStateOf(false) }

    // Push registration token as last fetched; null until Firebase issues one.
    var pushToken by remember { mutableStateOf<String?>(null) }
    // Checked once and kept for the lifetime of this composition.
    val pushConfigured = remember { Push.isConfigured(context) }
    // Keyed on Unit, this runs once when the card enters composition and is cancelled if it
    // leaves. The token is stored for display before being handed on, even when it is null.
    LaunchedEffect(Unit) {
        val token = Push.currentToken(context)
        pushToken = token
        Push.remember(container.store, token)
    }

    // Both values must be non-blank, so a stored URL with a blank token still counts as unpaired
    // and hides the paired notes and the Forget button.
    val paired = agentState.deviceToken.isNotBlank() && agentState.serverUrl.isNotBlank()
    // In the Waiting note, integer division turns the delay into whole seconds with a floor of
    // one: 2500 ms shows "2s", and 400 ms gives 0, which is raised to "1s".
    SectionCard(
        title = "Agent server",
        blurb = "Where the agent lives. Pair with nothing and the app stays a " +
            "purely local one — every guard on this phone still works, there is " +
            "just nobody to talk to."
    ) {
        // Current state of the bridge connection.
        when (val c = connection) {
            is ConnectionState.Connected ->
                Note("Connected.", tone = NoteTone.GOOD)
            is ConnectionState.Connecting ->
                Note("Connecting… (attempt ${c.attempt})")
            is ConnectionState.Waiting ->
                Note(
                    "Not connected — ${c.reason}. Retrying in " +
                        "${(c.retryInMs / 1000).coerceAtLeast(1)}s.",
                    tone = NoteTone.WARN
                )
            is ConnectionState.Refused ->
                // The credential was rejected; only pairing again fixes this.
                Note(
                    "The server rejected this phone: ${c.reason}. Pair it again.",
                    tone = NoteTone.WARN
                )
            is ConnectionState.Unconfigured ->
                Note("Not paired with any server yet.")
            is ConnectionState.Idle ->
                Note("The bridge service is not running yet. Reopen the app.", tone = NoteTone.WARN)
        }

        if (paired) {
            // A blank label falls back to generic wording, but the URL is always shown.
            val label = agentState.serverLabel.ifBlank { "this server" }
            Note("Paired with $label — ${agentState.serverUrl}")
            // Zero means no pairing time is recorded; Forget resets the value to 0L, so this line
            // disappears with the rest. The date is formatted in the default locale with a medium
            // date and a short time.
            if (agentState.pairedAtEpochMs > 0) {
                Note(
                    "Since " + DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT
                    ).format(Date(agentState.pairedAtEpochMs))
                )
            }
        }

        // Push wake status: not configured, configured without a token, or registered.
        Note(
            when {
                // The branch order matters: when push is not configured, the card never reports
                // "registered", even if a token exists. The tone is GOOD only when push is
                // configured and a token exists.
                !pushConfigured ->
                    "Push wake: off. This build has no google-services.json, so the " +
                        "server can only reach this phone while the socket is up."
                pushToken == null ->
                    "Push wake: no registration token yet. Firebase is configured but " +
                        "has not issued one — usually a moment on Wi-Fi."
                else ->
                    "Push wake: registered. The agent can wake this phone when the socket drops."
            },
            tone = if (pushConfigured && pushToken != null) NoteTone.GOOD else NoteTone.NEUTRAL
        )

        // Both labels open the same enroll dialog; only the wording depends on pairing.
        Button(
            onClick = { showEnroll = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (paired) "Join a different agent" else "Find my agent") }

        if (paired) {
            OutlinedButton(
                onClick = {
                    container.store.update {
                        // Blanking deviceToken and serverUrl is what makes paired false. Any other
                        // fields in the state are kept unchanged by copy.
                        it.copy(
                            deviceToken = "",
                            serverUrl = "",
                            serverLabel = "",
                            pairedAtEpochMs = 0L
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Forget this server") }
            Note(
                "Forgetting only clears this phone. The server keeps the record " +
                    "until you revoke the device there."
            )
        }

        Note(
            "Plain http:// and ws:// reach only localhost and 10.0.2.2, and " +
                "only in a debug build — a release build refuses cleartext " +
                "entirely. That is the network security config, not an oversight. " +
                "For a server on your LAN either put TLS in front of it and " +
                "advertise https://. On this network the app finds the agent by " +
                "itself — you should not need to type anything here. and pair " +
                "against http://localhost:8787."
        )
    }

    if (showEnroll) {
        // dismissOnClickOutside is false so a stray tap cannot abort the flow; the back press
        // still closes it through onDismissRequest. usePlatformDefaultWidth is false so the
        // Surface can fill the whole screen.
        Dialog(
            onDismissRequest = { showEnroll = false },
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // onManual clears showEnroll and sets showPairing in the same callback, so the two
                // dialogs are never open together on this path.
                EnrollScreen(
                    onDone = { showEnroll = false },
                    onManual = {
                        showEnroll = false
                        showPairing = true
                    }
                )
            }
        }
    }
    if (showPairing) {
        Dialog(
            onDismissRequest = { showPairing = false },
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Closing only resets the flag. The card shows a new pairing once the store state
                // it collects changes.
                PairingScreen(onDone = { showPairing = false })
            }
        }
    }
}
