/*
 * Cancels a message by id. On success it clears the pending selection and sets confirmation text;
 * on failure it stores the exception text in error instead.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState

internal suspend fun deleteFutureMessageById(
    id: String,
    onCancel: suspend (String) -> Unit,
    pendingSelection: MutableState<String?>,
    confirmation: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        onCancel(id)
        pendingSelection.value = null
        confirmation.value = "Future message deleted."
    } catch (t: Exception) {
        error.value = t.message ?: t.toString()
    } finally {
        busy.value = false
    }
}
