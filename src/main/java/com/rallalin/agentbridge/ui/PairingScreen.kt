/*
 * Lets the phone redeem a pairing offer from the console, either by scanning a QR code or by
 * typing the server URL and code. PairingScreen keeps one Phase value, and the scan, permission
 * and typed-entry paths each end by writing into it. The status area and the buttons are drawn
 * from that value. A scanned QR payload is decoded as JSON into a PairingOffer. Scanned and typed
 * offers both go through spend, which runs pair on the composition's coroutine scope. pair claims
 * the offer with the device's identity and push token and, on success, saves the returned
 * credential and server before logging the event.
 */
package com.rallalin.agentbridge.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.rallalin.agentbridge.Container
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.pairing.ClaimOutcome
import com.rallalin.agentbridge.pairing.PairingClient
import com.rallalin.agentbridge.pairing.PairingOffer
import com.rallalin.agentbridge.pairing.QrScanner
import com.rallalin.agentbridge.push.Push
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Redeem a pairing QR.
 *
 * The primary button opens the QR scanner; the text fields are a fallback for the cases where
 * scanning is unavailable or camera access was refused.
 */
@Composable
fun PairingScreen(onDone: () -> Unit) {
  val context = LocalContext.current
  val activity = LocalActivity.current
  val container = context.getContainer()
  val scope = rememberCoroutineScope()
  // Remembered so recomposition does not build a new client for every frame; the same instance
  // serves every claim made from this screen.
  val client = remember { PairingClient() }
  // ignoreUnknownKeys lets a QR payload carry fields PairingOffer does not declare without failing
  // the decode below.
  val json = remember { Json { ignoreUnknownKeys = true } }

  // Computed once when the screen enters composition; a non-null reason replaces the scan button
  // with a warning and opens manual entry by default.
  val unavailable = remember { QrScanner.unavailableReason(context) }

  // Drives the whole screen: Working disables every input, Paired swaps the controls for Done, and
  // Failed shows its message as a warning.
  var phase by remember { mutableStateOf<Phase>(Phase.Idle) }
  // With no scanner, manual entry is the way in, so it starts open.
  var typing by remember { mutableStateOf(unavailable != null) }
  var typedUrl by remember { mutableStateOf("") }
  var typedCode by remember { mutableStateOf("") }

  /** Spend a code. The single place the server's answer is written into local state. */
  fun spend(offer: PairingOffer) {
    // Falls back to the offer's URL when the server label is blank, so the progress note always
    // names something.
    phase = Phase.Working("Pairing with ${offer.serverLabel.ifBlank { offer.url }}…")
    // The result of pair replaces the phase when the claim finishes; the coroutine belongs to the
    // composition, so leaving the screen cancels it.
    scope.launch { phase = pair(context, container, client, offer) }
  }

  // Shared by the scan button and the permission callback; the scanner needs the hosting Activity,
  // not just a Context.
  val launchScanner: () -> Unit = {
    val host = activity
    if (host == null) {
      phase = Phase.Failed("The scanner needs a foreground window and there is none.")
    } else {
      phase = Phase.Working("Point the camera at the QR code…")
      scope.launch {
        // Every outcome sets the phase, so the Working spinner set just above never stays after
        // the scanner returns.
        when (val outcome = QrScanner.scan(host)) {
          is QrScanner.Outcome.Scanned ->
            runCatching { json.decodeFromString(PairingOffer.serializer(), outcome.raw) }
              .getOrNull()
              ?.let(::spend)
              ?: run {
                phase =
                  Phase.Failed(
                    "That is a QR code, but not a pairing code from this server. Use the one the console shows under Devices."
                  )
              }
          is QrScanner.Outcome.Cancelled -> phase = Phase.Idle
          is QrScanner.Outcome.Unavailable -> {
            phase = Phase.Failed(outcome.why)
            // Fall back to typing the code, which is printed under the QR.
            if (outcome.typeInstead) typing = true
          }
          is QrScanner.Outcome.Failed -> phase = Phase.Failed(outcome.why)
        }
      }
    }
  }

  // Registered during composition so it can be launched from the click handler. On grant it goes
  // straight into launchScanner.
  val cameraPermission = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { granted ->
    if (granted) launchScanner()
    else {
      // A refusal opens manual entry, so the user is not left without a way forward.
      phase =
        Phase.Failed(
          "Without camera access the built-in scanner will not open. Type the code instead — it is the same eight characters printed under the QR."
        )
      typing = true
    }
  }

  // Read on every recomposition, so all controls re-enable as soon as pair returns a non-Working
  // phase.
  val working = phase is Phase.Working

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text("Pair this phone", style = MaterialTheme.typography.headlineSmall)
    Text(
      "The console shows a QR code that is good for five minutes and one phone. " +
        "Scanning it gives this device its own credential — nothing shared, nothing typed.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )

    // One status block per phase; Idle draws nothing, so the screen starts with just the heading
    // and controls.
    when (val current = phase) {
      is Phase.Idle -> Unit
      is Phase.Working -> {
        CircularProgressIndicator()
        Note(current.label)
      }
      is Phase.Paired -> {
        Note("Paired with ${current.serverLabel}.", NoteTone.GOOD)
        Note("The server knows this phone as ${current.deviceId}.")
        Note("The socket reconnects on its own — you can close this.")
      }
      is Phase.Failed -> Note(current.message, NoteTone.WARN)
    }

    // Once paired, the only action offered is Done; the scan, manual and Back controls are no
    // longer shown.
    if (phase is Phase.Paired) {
      Button(onClick = onDone, Modifier.fillMaxWidth()) { Text("Done") }
    } else {
      if (unavailable != null) {
        Note(unavailable, NoteTone.WARN)
        Note("Typing the code does exactly the same thing; it is just slower.")
      } else {
        Button(
          onClick = {
            if (QrScanner.cameraPermissionRequired(context)) {
              cameraPermission.launch(Manifest.permission.CAMERA)
            } else {
              launchScanner()
            }
          },
          Modifier.fillMaxWidth(),
          enabled = !working,
        ) {
          Text("Scan the QR code")
        }
      }

      // Disabled while working so the fields cannot be hidden or shown while a claim is under way.
      TextButton(onClick = { typing = !typing }, Modifier.fillMaxWidth(), enabled = !working) {
        Text(if (typing) "Hide manual entry" else "Type the code instead")
      }

      if (typing) {
        OutlinedTextField(
          value = typedUrl,
          onValueChange = { typedUrl = it },
          label = { Text("Server URL") },
          placeholder = { Text("https://agents.example") },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
          enabled = !working,
        )
        OutlinedTextField(
          value = typedCode,
          onValueChange = { typedCode = it },
          label = { Text("Pairing code") },
          placeholder = { Text("XXXXXXXX") },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
          enabled = !working,
          keyboardOptions =
            KeyboardOptions(
              capitalization = KeyboardCapitalization.Characters,
              imeAction = ImeAction.Done,
            ),
        )
        // A typed offer carries no expiry, so expiresAtEpochMs is 0. Both fields are trimmed, and the button
        // stays disabled until both are non-blank.
        Button(
          onClick = {
            spend(
              PairingOffer(
                url = typedUrl.trim(),
                code = typedCode.trim(),
                expiresAtEpochMs = 0,
              )
            )
          },
          Modifier.fillMaxWidth(),
          enabled = !working && typedUrl.isNotBlank() && typedCode.isNotBlank(),
        ) {
          Text("Pair with this code")
        }
        Note(
          "The code is the eight characters printed under the QR on the console."
        )
      }

      // Disabled while working, so this button cannot close the screen mid-claim.
      OutlinedButton(onClick = onDone, Modifier.fillMaxWidth(), enabled = !working) {
        Text("Back")
      }
    }
  }
}

/**
 * Spend the offer and, on success, persist what the phone needs to exist as a device: the
 * socket URL, the credential, the server label, the FCM token and the pairing time.
 */
private suspend fun pair(
  context: Context,
  container: Container,
  client: PairingClient,
  offer: PairingOffer,
): Phase {
  // The device's own identity, read off the main thread.
  val device = withContext(Dispatchers.IO) { container.deviceState.snapshot() }
  // May be null when no push token is available; the claim is still attempted, and the store then
  // gets an empty string.
  val token = Push.currentToken(context)
  // Refused and Unreachable both become Failed with the message they carry, so the screen shows
  // why and the stored state is left untouched.
  return when (val outcome = client.claim(offer, device.deviceId, device.label, token)) {
    is ClaimOutcome.Paired -> {
      // copy replaces only the pairing fields, so any other stored settings survive re-pairing.
      container.store.update {
        it.copy(
          serverUrl = outcome.socketUrl,
          deviceToken = outcome.token,
          serverLabel = outcome.serverLabel,
          fcmToken = token.orEmpty(),
          pairedAtEpochMs = System.currentTimeMillis(),
        )
      }
      container.eventLog.record(
        "paired",
        "paired with ${outcome.serverLabel.ifBlank { outcome.socketUrl }}",
      )
      // Uses the same blank-label fallback as the log entry, so the screen and the event log name
      // the server the same way.
      Phase.Paired(
        serverLabel = outcome.serverLabel.ifBlank { outcome.socketUrl },
        deviceId = outcome.deviceId,
      )
    }
    is ClaimOutcome.Refused -> Phase.Failed(outcome.message)
    is ClaimOutcome.Unreachable -> Phase.Failed(outcome.message)
  }
}
