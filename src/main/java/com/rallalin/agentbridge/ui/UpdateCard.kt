/*
 * Shows update UI driven by the updater's observed state and the settings store. UpdateBanner
 * draws a card only for the Available, Downloading and Installing states. It enables installing
 * only while package installs are allowed, and that check is read again on every resume.
 * UpdateSettingsCard shows the current version, a status note, a manual check button and a
 * collapsible editor that saves a trimmed manifest URL into the store. Updater calls run on a
 * coroutine scope tied to the composition, which is cancelled when the composable leaves it.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.update.UpdateState
import com.rallalin.agentbridge.update.Updater
import kotlinx.coroutines.launch

/**
 * The "an update is ready" card. Renders nothing unless an update is
 * available, downloading, or installing.
 */
@Composable
fun UpdateBanner() {
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below started, and each
    // new state recomposes the when below.
    val updateState by container.updater.state.collectAsStateWithLifecycle()

    when (val s = updateState) {
        is UpdateState.Available -> {
            // Read again each time the app resumes, as when it comes back from the system's setting.
            var canInstall by remember { mutableStateOf(container.updater.canInstallPackages()) }
            // The remember initializer supplies the first frame's value, and this effect only
            // refreshes it on later resumes; the reading resets if the state leaves Available and
            // comes back.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { canInstall = container.updater.canInstallPackages() }
            // ifBlank turns blank release notes into null, so the card gets no blurb rather than
            // an empty one.
            SectionCard(
                title = "Update available — ${s.manifest.versionName}",
                blurb = s.manifest.notes.ifBlank { null },
            ) {
                // The warning and the install button's enabled flag both read the same reading.
                if (!canInstall) {
                    Note(
                        "Android has not allowed this app to install packages yet.",
                        NoteTone.WARN,
                    )
                    // After the user returns from this system screen, the ON_RESUME effect above
                    // re-reads the permission and can enable the install button.
                    OutlinedButton(
                        onClick = {
                            context.launchSettings(Updater.unknownSourcesIntent(context))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Allow installing for this app") }
                }
                // The lambda captures this Available state's manifest, and the coroutine is
                // cancelled if the banner leaves composition mid-download.
                Button(
                    onClick = { scope.launch { container.updater.downloadAndInstall(s.manifest) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canInstall,
                ) { Text("Download and install") }
            }
        }

        is UpdateState.Downloading -> {
            SectionCard(title = "Downloading ${s.manifest.versionName}") {
                Note("${s.percent}%")
                // Dividing by 100f maps the 0–100 percent to the indicator's 0.0–1.0 range; for
                // example, 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { s.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        is UpdateState.Installing -> {
            SectionCard(title = "Installing ${s.manifest.versionName}") {
                Note("Confirm the install when Android asks. This app will restart.")
            }
        }

        else -> Unit
    }
}

/** The "App version" card: manual check and update-source override. */
@Composable
fun UpdateSettingsCard() {
    val container = LocalContext.current.container
    val scope = rememberCoroutineScope()
    val settings by container.store.state.collectAsStateWithLifecycle()
    val updateState by container.updater.state.collectAsStateWithLifecycle()

    var showUrl by remember { mutableStateOf(false) }
    // Keyed on the stored URL, the draft resets whenever the saved value changes, while typing
    // leaves the key alone, so edits persist until a save.
    var url by remember(settings.updateManifestUrl) {
        mutableStateOf(settings.updateManifestUrl)
    }

    SectionCard(
        title = "App version ${container.updater.currentVersionName()}",
        blurb = "Build ${container.updater.currentVersionCode()}. " +
            "Checked automatically when you open the app.",
    ) {
        // Other states, such as Downloading and Installing, add no note here and are shown by the
        // banner instead.
        when (val s = updateState) {
            is UpdateState.Checking -> Note("Checking…")
            is UpdateState.UpToDate -> Note("Up to date.", NoteTone.GOOD)
            is UpdateState.Available -> Note(
                "Version ${s.manifest.versionName} is ready on the Guards tab.",
                NoteTone.GOOD,
            )
            is UpdateState.Failed -> Note(s.reason, NoteTone.WARN)
            else -> Unit
        }
        // The check uses effectiveUrl rather than the draft text, so unsaved edits in the field do
        // not affect it.
        OutlinedButton(
            onClick = { scope.launch { container.updater.check(container.updater.effectiveUrl()) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Check for updates") }

        OutlinedButton(
            onClick = { showUrl = !showUrl },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (showUrl) "Hide update source" else "Change update source") }

        if (showUrl) {
            Note("Built in: ${container.updater.effectiveUrl()}")
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Update manifest URL") },
                singleLine = true,
            )
            // For example, if the stored value is "b" and the draft is " a ", the button shows;
            // saving stores "a", the remember key changes, the draft becomes "a" and the button
            // hides.
            if (url != settings.updateManifestUrl) {
                Button(
                    onClick = { container.store.update { it.copy(updateManifestUrl = url.trim()) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save update source") }
            }
        }
    }
}

/**
 * The RowScope receivers let these lambdas fill button content slots, while overrideUrlLabel has
 * no receiver, which matches a text field's label slot.
 */
internal val checkForUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Check for updates")
}

internal val overrideUrlLabel: @Composable () -> Unit = {
    Text("Override URL (blank = use the built-in one)")
}

internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
}

internal val allowInstallingAppsLabel: @Composable RowScope.() -> Unit = {
    Text("Allow installing apps")
}

internal val updateNowLabel: @Composable RowScope.() -> Unit = {
    Text("Update now")
}

/**
 * Its ColumnScope receiver means it can only be invoked inside column content.
 */
internal val confirmSystemPromptNote: @Composable ColumnScope.() -> Unit = {
    Note("Confirm the system prompt to finish.")
}
