package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableState

/** Clears the chat and closes the dialog; failures are shown in [error], and [busy] is always reset. */
internal suspend fun clearChatDialogJob(
    onClear: suspend (Boolean) -> Unit,
    onDismiss: () -> Unit,
    last24: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        onClear(last24.value)
        // Runs only after onClear returns without throwing.
        onDismiss()
    } catch (e: Exception) {
        // An exception without a message gets a generic text.
        error.value = e.message ?: "Could not clear chat."
    } finally {
        busy.value = false
    }
}
