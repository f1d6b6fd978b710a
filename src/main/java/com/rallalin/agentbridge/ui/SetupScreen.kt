/*
 * Builds the setup screen as a scrolling column of a server card, an update card and a permissions
 * card. The permissions card renders from one Grants snapshot. SetupScreen reads that snapshot on
 * first composition, on every resume and on each Re-check tap. Every row takes its granted flag
 * from the snapshot. Its buttons only launch settings screens, copy a command or ask ShizukuBridge
 * to act, so the snapshot must be read again before a change shows. The Shizuku row keeps its own
 * in-flight flag and last report, and it triggers that re-read itself once its grants finish.
 */
package com.rallalin.agentbridge.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import com.rallalin.agentbridge.permissions.Permissions
import com.rallalin.agentbridge.shizuku.ShizukuBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The command that hands this app WRITE_SECURE_SETTINGS from a computer, once. */
private const val ADB_GRANT_COMMAND =
    "adb shell pm grant com.rallalin.agentbridge android.permission.WRITE_SECURE_SETTINGS"

/**
 * Setup: the agent server, the app version, and one row per grant the rest of the app points
 * at with "Setup → …". Each row shows whether the grant is held and opens the screen that
 * grants it.
 */
@Composable
fun SetupScreen() {
    val context = LocalContext.current
    // Grants change in other apps' screens, so they are read again whenever this one resumes.
    var grants by remember { mutableStateOf(Grants.read(context)) }
    // The remembered value covers the first frame. This effect replaces it every time the screen
    // comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { grants = Grants.read(context) }

    LazyColumn(Modifier.fillMaxSize()) {
        item { ServerCard() }
        item { UpdateSettingsCard() }
        // onRecheck writes the same state variable as the resume effect, so a tap and a resume
        // both recompose every row with fresh values.
        item { PermissionsCard(grants, onRecheck = { grants = Grants.read(context) }) }
        // Trailing space so the last card does not sit flush against the bottom edge when the list
        // is scrolled to the end.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** What is held right now, read in one go so the card shows one consistent moment. */
private data class Grants(
    val overlay: Boolean,
    val notifications: Boolean,
    val dnd: Boolean,
    val writeSettings: Boolean,
    val accessibility: Boolean,
    val secureSettings: Boolean,
    val shizukuReady: Boolean,
    val shizukuAwaiting: Boolean,
    val shizukuRunning: Boolean,
) {
    companion object {
        /**
         * Nothing is cached: every call queries Permissions, the accessibility service and
         * ShizukuBridge afresh. The three Shizuku flags feed ShizukuRow's choice between ready,
         * awaiting permission, running and not running.
         */
        fun read(context: Context) = Grants(
            overlay = Permissions.canDrawOverlays(context),
            notifications = Permissions.canPostNotifications(context),
            dnd = Permissions.hasNotificationPolicyAccess(context),
            writeSettings = Permissions.canWriteSettings(context),
            accessibility = GuardAccessibilityService.isEnabled(context),
            secureSettings = Permissions.hasWriteSecureSettings(context),
            shizukuReady = ShizukuBridge.isReady(),
            shizukuAwaiting = ShizukuBridge.isAwaitingPermission(),
            shizukuRunning = ShizukuBridge.isRunning(),
        )
    }
}

@Composable
private fun PermissionsCard(grants: Grants, onRecheck: () -> Unit) {
    val context = LocalContext.current
    // Built once per composition of the card. The package: Uri makes the overlay and
    // write-settings screens open on this app's own entry rather than on a list.
    val packageUri = remember { Uri.parse("package:${context.packageName}") }

    SectionCard(
        title = "Permissions",
        blurb = "Each guard works as far as the grants below allow. Nothing here is required " +
            "for the rest; a missing grant only turns off what needs it.",
    ) {
        // Covers changes that no resume event reports, such as a grant run over ADB from a
        // computer while this screen stays open.
        OutlinedButton(onClick = onRecheck, modifier = Modifier.fillMaxWidth()) { Text("Re-check") }

        GrantRow(
            label = "Display over other apps",
            why = "Lets the block screen cover a blocked app and calls start from the background.",
            granted = grants.overlay,
        ) {
            // Takes the same launch path as OpenSettingsButton, with its own label, so a missing
            // or guarded screen also falls back to the settings front page.
            OutlinedButton(
                onClick = {
                    context.launchSettings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open the settings screen") }
        }

        GrantRow(
            label = "Notifications",
            why = "Reminders, guard alerts and the player controls.",
            granted = grants.notifications,
        ) {
            // This screen identifies the app through an extra rather than a package: Uri.
            OpenSettingsButton(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }

        GrantRow(
            label = "Do Not Disturb access",
            why = "Needed to change Do Not Disturb and the ringer, and to hold a volume.",
            granted = grants.dnd,
        ) {
            // Opened without this app's Uri, so the user picks the app from the list shown there.
            OpenSettingsButton(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        }

        GrantRow(
            label = "Modify system settings",
            why = "Brightness and the screen timeout.",
            granted = grants.writeSettings,
        ) {
            OpenSettingsButton(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri))
        }

        GrantRow(
            label = "Accessibility guard",
            why = "Closes the power menu, sends you home from blocked apps and carries out the " +
                "agent's navigation. Turn on Wellbeing AI under the installed services.",
            granted = grants.accessibility,
        ) {
            // Opens the general accessibility list; the user turns the service on from there.
            OpenSettingsButton(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        // The row flips to Granted only after a re-check or a resume, because it reads the same
        // snapshot as every other row.
        AdbGrantRow(granted = grants.secureSettings)

        // Gets onRecheck so that it can refresh the whole snapshot once its shell grants have run.
        ShizukuRow(grants, onRecheck)
    }
}

/** One grant: its name, what it is for, whether it is held, then its button. */
@Composable
private fun GrantRow(
    label: String,
    why: String,
    granted: Boolean,
    action: @Composable () -> Unit,
) {
    // Everything here is emitted as siblings in the enclosing column, which is SectionCard's. The
    // divider, texts, note and action therefore share its 8 dp spacing instead of forming their
    // own group.
    HorizontalDivider()
    Column {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Text(
            why,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The status line uses the card's tones: primary colour when the grant is held, error colour
    // when it is not.
    Note(if (granted) "Granted" else "Not granted", if (granted) NoteTone.GOOD else NoteTone.WARN)
    action()
}

@Composable
private fun OpenSettingsButton(intent: Intent) {
    // Uses whichever context hosts the composition; launchSettings adds NEW_TASK either way.
    val context = LocalContext.current
    OutlinedButton(
        onClick = { context.launchSettings(intent) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Open settings") }
}

/**
 * WRITE_SECURE_SETTINGS cannot be granted from any settings screen, only from a shell: so the
 * row offers the command to run from a computer instead of a button.
 */
@Composable
private fun AdbGrantRow(granted: Boolean) {
    val context = LocalContext.current
    GrantRow(
        label = "One-time ADB grant",
        why = "Disables the power button while the power guard is armed. Run this once from a " +
            "computer with USB debugging on (or use Shizuku below):",
        granted = granted,
    ) {
        // Lets the user long-press and select the command by hand; the button below copies it in
        // one tap.
        SelectionContainer {
            Text(
                ADB_GRANT_COMMAND,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        // If the clipboard service comes back null, the safe call turns the tap into a no-op.
        OutlinedButton(
            onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("adb grant", ADB_GRANT_COMMAND))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Copy command") }
    }
}

/** Shizuku runs shell commands for the app, so one tap can hand over every grant above. */
@Composable
private fun ShizukuRow(grants: Grants, onRecheck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables the button while grantEverything runs, so a second tap cannot start a second run.
    var working by remember { mutableStateOf(false) }
    // The last "set it all up" result: its text, and whether everything went through.
    var report by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    GrantRow(
        label = "Shizuku",
        why = "Optional. With Shizuku running, this app can grant everything above itself.",
        granted = grants.shizukuReady,
    ) {
        // Exactly one branch shows, tested in order: ready beats awaiting, and awaiting beats
        // merely running. For example, a snapshot with ready=false, awaiting=true and running=true
        // shows the Allow button.
        when {
            grants.shizukuReady -> Button(
                onClick = {
                    working = true
                    scope.launch {
                        // Each grant is a blocking shell command.
                        val result = withContext(Dispatchers.IO) { ShizukuBridge.grantEverything(context) }
                        // grantEverything yields a Result. Success gives its summary, marked
                        // all-good only when nothing was refused. Failure gives the exception's
                        // message, or a fixed fallback when there is none, and is always marked
                        // not good.
                        report = result.fold(
                            onSuccess = { it.summary to it.refused.isEmpty() },
                            onFailure = { (it.message ?: "Shizuku could not run the grants.") to false },
                        )
                        // These run on the scope's own dispatcher once withContext returns.
                        // onRecheck then reloads the snapshot so every row above reflects what was
                        // granted.
                        working = false
                        onRecheck()
                    }
                },
                enabled = !working,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (working) "Setting up…" else "Set it all up") }

            // Nothing here observes the answer to the Allow request. The row changes only when the
            // grants are read again.
            grants.shizukuAwaiting -> {
                Note("Shizuku is running but has not allowed this app yet.", NoteTone.WARN)
                Button(
                    onClick = { ShizukuBridge.requestPermission() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Allow") }
            }

            // Running, but neither ready nor awaiting permission: the note only suggests checking
            // again.
            grants.shizukuRunning ->
                Note("Shizuku is running but did not answer. Re-check in a moment.")

            else -> Note("Shizuku is not running. Start it in the Shizuku app, then re-check.")
        }
        // The report outlives later re-checks, so the last run's result stays under whichever
        // branch is showing. It is replaced only by the next run and is lost when the row leaves
        // composition.
        report?.let { (text, allGood) -> Note(text, if (allGood) NoteTone.GOOD else NoteTone.WARN) }
    }
}
