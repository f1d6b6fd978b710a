package com.rallalin.agentbridge.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallalin.agentbridge.getContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chooses the apps the app block covers. Every tick writes straight to
 * store.blockedPackages, so "Done" only closes the picker.
 */
@Composable
fun AppPicker(onDone: () -> Unit) {
    val context = LocalContext.current
    val store = getContainer(context).store
    val agentState by store.state.collectAsStateWithLifecycle()
    // Loading labels for every launcher entry takes a moment on a full phone, so it runs off the
    // main thread; null until it is done.
    val apps by produceState<List<LaunchableApp>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { launchableApps(context) }
    }

    Column(Modifier.fillMaxSize().padding(vertical = 16.dp)) {
        Text(
            "Choose apps to block",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        val list = apps
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (list == null) {
                item { Row(Modifier.padding(16.dp)) { Note("Loading the installed apps…") } }
            } else {
                items(list, key = { it.packageName }) { app ->
                    val checked = app.packageName in agentState.blockedPackages
                    val toggle = { on: Boolean ->
                        store.update {
                            it.copy(
                                blockedPackages = if (on) it.blockedPackages + app.packageName
                                else it.blockedPackages - app.packageName,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toggle(!checked) }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = toggle)
                        Column(Modifier.weight(1f)) {
                            Text(app.label, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                app.packageName,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { Text("Done") }
    }
}

private data class LaunchableApp(val packageName: String, val label: String)

/** Apps with a launcher entry, this one excluded, one row per package, sorted by label. */
private fun launchableApps(context: Context): List<LaunchableApp> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val found: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
    } else {
        @Suppress("DEPRECATION")
        pm.queryIntentActivities(intent, 0)
    }
    return found
        .filter { it.activityInfo.packageName != context.packageName }
        // An app with several launcher icons is still one package to block.
        .distinctBy { it.activityInfo.packageName }
        .map { LaunchableApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
}
