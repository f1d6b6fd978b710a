package com.rallalin.agentbridge.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.rallalin.agentbridge.Container
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.pairing.AutoEnroll
import com.rallalin.agentbridge.pairing.EnrollmentClient
import com.rallalin.agentbridge.pairing.ServerDiscovery
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * "Find my agent": find the agent's console, ask it to let this phone join, show the code the
 * person approving it should see, and wait for the decision.
 *
 * The console is the configured address if it answers /health, else the first one mDNS finds
 * within a few seconds. The subnet is never swept from here.
 */
@Composable
fun EnrollScreen(onDone: () -> Unit, onManual: () -> Unit) {
    val context = LocalContext.current
    val container = getContainer(context)
    val client = remember { EnrollmentClient() }

    // Bumping the round restarts the whole flow ("Try again").
    var round by remember { mutableIntStateOf(0) }
    var step by remember { mutableStateOf<EnrollStep>(EnrollStep.Working("Looking for your agent…")) }

    // Runs while the screen is shown; closing it stops the polling.
    LaunchedEffect(round) {
        step = EnrollStep.Working("Looking for your agent…")
        enroll(context, container, client) { step = it }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Find my agent", style = MaterialTheme.typography.headlineSmall)
        Text(
            "The phone looks for the agent's console, asks to join, and waits until someone " +
                "approves it there. Nothing to type.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        when (val current = step) {
            is EnrollStep.Working -> {
                CircularProgressIndicator()
                Note(current.label)
            }
            is EnrollStep.Waiting -> {
                Note("Asked ${current.serverLabel} to let this phone join.")
                Text(
                    current.fingerprint,
                    style = MaterialTheme.typography.displaySmall,
                    fontFamily = FontFamily.Monospace,
                )
                Note("Approve the request showing this code in the console. This screen moves on by itself.")
            }
            is EnrollStep.Enrolled -> {
                Note("Joined ${current.serverLabel}.", NoteTone.GOOD)
                Note("The socket connects on its own — you can close this.")
            }
            is EnrollStep.Declined -> {
                Note("${current.serverLabel} declined this phone.", NoteTone.WARN)
                Note("Trying again asks under a new code.")
            }
            is EnrollStep.Failed -> Note(current.message, NoteTone.WARN)
        }

        when (step) {
            is EnrollStep.Enrolled -> Button(onClick = onDone, Modifier.fillMaxWidth()) { Text("Done") }
            is EnrollStep.Declined, is EnrollStep.Failed -> {
                Button(onClick = { round++ }, Modifier.fillMaxWidth()) { Text("Try again") }
                OutlinedButton(onClick = onManual, Modifier.fillMaxWidth()) { Text("Use a pairing code instead") }
            }
            else -> OutlinedButton(onClick = onManual, Modifier.fillMaxWidth()) { Text("Use a pairing code instead") }
        }
        if (step !is EnrollStep.Enrolled) {
            TextButton(onClick = onDone, Modifier.fillMaxWidth()) { Text("Close") }
        }
    }
}

/** Where "Find my agent" stands. */
private sealed interface EnrollStep {
    data class Working(val label: String) : EnrollStep
    data class Waiting(val serverLabel: String, val fingerprint: String) : EnrollStep
    data class Enrolled(val serverLabel: String) : EnrollStep
    data class Declined(val serverLabel: String) : EnrollStep
    data class Failed(val message: String) : EnrollStep
}

/** A console that answered, at [baseUrl]. */
private class FoundConsole(val label: String, val baseUrl: String)

/** The whole flow, reporting each step through [show]; returns once it is decided or failed. */
private suspend fun enroll(
    context: Context,
    container: Container,
    client: EnrollmentClient,
    show: (EnrollStep) -> Unit,
) {
    val store = container.store
    val configured = store.state.value.enrollConsoleUrl
    val console = findConsole(context, client, configured)
    if (console == null) {
        show(
            EnrollStep.Failed(
                "No agent answered — not the console at ${configured.ifBlank { "(none configured)" }}, " +
                    "and nothing on this network. Check the phone is on the agent's Wi-Fi, or use a pairing code.",
            ),
        )
        return
    }

    show(EnrollStep.Working("Asking ${console.label} to let this phone join…"))
    // Reuse the stored fingerprint so a request already pending (perhaps from AutoEnroll) is the
    // one the console sees; mint and keep one only when there is none.
    val fingerprint = store.state.value.enrollFingerprint.ifBlank {
        client.mintFingerprint().also { minted -> store.update { it.copy(enrollFingerprint = minted) } }
    }
    val deviceId = container.deviceState.deviceId()

    var outcome = client.request(console.baseUrl, deviceId, fingerprint, container.updater.currentVersionName())
    while (true) {
        when (val answer = outcome) {
            is EnrollmentClient.Outcome.Enrolled -> {
                val enrolled = answer.copy(serverLabel = answer.serverLabel.ifBlank { console.label })
                AutoEnroll.adopt(context, console.baseUrl, enrolled)
                show(EnrollStep.Enrolled(enrolled.serverLabel))
                return
            }
            is EnrollmentClient.Outcome.Declined -> {
                // A declined code stays declined; the next try asks under a new one.
                store.update { it.copy(enrollFingerprint = "") }
                container.eventLog.record("enroll_declined", "${console.label} declined this phone")
                show(EnrollStep.Declined(console.label))
                return
            }
            is EnrollmentClient.Outcome.Waiting -> {
                show(EnrollStep.Waiting(answer.serverLabel.ifBlank { console.label }, answer.fingerprint))
            }
            is EnrollmentClient.Outcome.Unreachable -> {
                show(EnrollStep.Failed(answer.message))
                return
            }
        }
        delay(POLL_EVERY_MS)
        outcome = client.poll(console.baseUrl, deviceId, fingerprint)
    }
}

/** The configured console if it answers /health, else the first mDNS find within the window. */
private suspend fun findConsole(context: Context, client: EnrollmentClient, configured: String): FoundConsole? {
    if (configured.isNotBlank()) {
        val label = client.health(configured)
        if (label != null) return FoundConsole(label.ifBlank { "configured server" }, configured.trim().trimEnd('/'))
    }
    val found = runCatching {
        withTimeoutOrNull(DISCOVER_WINDOW_MS) {
            ServerDiscovery.discover(context).first { it.isNotEmpty() }.firstOrNull()
        }
    }.getOrNull() ?: return null
    return FoundConsole(found.label, found.baseUrl)
}

private const val POLL_EVERY_MS = 3_000L
private const val DISCOVER_WINDOW_MS = 6_000L
