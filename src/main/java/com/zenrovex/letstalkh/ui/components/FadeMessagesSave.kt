package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableState

/**
 * Applies the selected lifetime, then navigates back after a successful write.
 */
private suspend fun fadeMessagesSave(
    onActivate: suspend (Long) -> Unit,
    onBack: () -> Unit,
    selected: MutableState<Long>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) = try {
    onActivate(selected.value)
    // Runs only if onActivate returned without throwing, so a failed write keeps the screen open.
    onBack()
} catch (exception: Exception) {
    error.value = exception.message ?: "Could not save the duration."
} finally {
    // Cleared on success and failure alike.
    saving.value = false
}
