package com.rallalin.agentbridge.ui

import androidx.compose.runtime.MutableState

/** Commit a rename and surface the outcome: close on success, otherwise show
 * the reported error and clear the busy flag. */
private suspend fun renameDevice(
    onSave: suspend (String) -> Result<String>,
    text: MutableState<String>, onDismiss: () -> Unit,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // Trimmed, so surrounding spaces are never part of the saved name.
    onSave(text.value.trim())
        .onSuccess { onDismiss() }
        .onFailure {
            // A failure without a message still shows readable text.
            error.value = it.message ?: "Could not rename this phone."
            // Cleared only on failure; success dismisses instead.
            busy.value = false
        }
}
