package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A top-level val keeps one lambda instance shared by every call site; its RowScope receiver
 * matches row-scoped slots like Button content.
 */
internal val checkForUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Check for updates")
}

/**
 * No receiver scope, unlike the RowScope labels, so it fits slots typed plain () -> Unit.
 */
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

internal val confirmSystemPromptNote: @Composable ColumnScope.() -> Unit = {
    Note("Confirm the system prompt to finish.")
}
