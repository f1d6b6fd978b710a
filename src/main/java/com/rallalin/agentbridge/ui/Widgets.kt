/*
 * Shared building blocks for the app's screens: a titled card that stacks its content with fixed
 * spacing, a coloured status line, a minus/plus stepper and a labelled switch. All of them are
 * stateless, so callers own every value they show. An extension on Context opens a settings screen
 * and falls back to the settings front page when that screen cannot be started.
 */
package com.rallalin.agentbridge.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One titled card of a screen. The blurb, when given, says in a line what the card is for;
 * the content is stacked under it.
 */
@Composable
fun SectionCard(
    title: String,
    blurb: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // spacedBy puts 8 dp between every child, including the title, the blurb and each item the
        // content lambda emits.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A null blurb emits nothing, so no empty line or extra gap appears.
            if (blurb != null) {
                Text(
                    blurb,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            content()
        }
    }
}

/** How a [Note] reads: good news, something to fix, or plain information. */
enum class NoteTone { GOOD, WARN, NEUTRAL }

/** A line of status or explanation inside a card, coloured by its [tone]. */
@Composable
fun Note(text: String, tone: NoteTone = NoteTone.NEUTRAL) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = when (tone) {
            NoteTone.GOOD -> MaterialTheme.colorScheme.primary
            NoteTone.WARN -> MaterialTheme.colorScheme.error
            NoteTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}

/** A value the user nudges down or up; the caller owns the value and its limits. */
@Composable
fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the label all the width left over, which pushes the buttons and the
        // value to the right edge.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The stepper never changes the value itself. onMinus and onPlus must update the caller's
        // state before the text moves, and any clamping is theirs.
        OutlinedButton(onClick = onMinus) { Text("−") }
        Text(value, style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onPlus) { Text("+") }
    }
}

/** A labelled switch. A disabled row still shows the value it was given. */
@Composable
fun ToggleRow(
    label: String,
    value: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same weighting pushes the switch to the right edge.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The switch is controlled: flipping it only calls onChange, and the knob moves when the
        // caller passes a new value.
        Switch(checked = value, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * Opens a system settings screen. Some builds lack the specific screen (or guard it), so the
 * settings app's front page is the fallback; a button that does nothing is better than a crash.
 */
fun Context.launchSettings(intent: Intent) {
    // NEW_TASK because the receiver may be the application context rather than an activity.
    try {
        // addFlags changes and returns the caller's own intent, so the flag stays on it for any
        // later launch.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // Both handled failures go to the same fallback; any other exception reaches the caller.
        openSettingsHome()
    } catch (e: SecurityException) {
        openSettingsHome()
    }
}

private fun Context.openSettingsHome() {
    // runCatching also swallows a failure of the fallback. On a device with no settings activity,
    // the tap simply does nothing.
    runCatching {
        startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
