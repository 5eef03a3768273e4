/*
 * Runs onEdit with the selected index and current text and dismisses only on success; a failure
 * sets error, and busy is cleared whatever the outcome.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.CancellationException

private suspend fun submitEdit(
    selectedIndex: MutableState<Int>,
    text: MutableState<TextFieldValue>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onEdit: suspend (Int, String) -> Unit,
    onDismiss: () -> Unit
) {
    try {
        onEdit(selectedIndex.value, text.value.text)
        onDismiss()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        error.value = failure.message ?: "Could not edit message."
    } finally {
        busy.value = false
    }
}
