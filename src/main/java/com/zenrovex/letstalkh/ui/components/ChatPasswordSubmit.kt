package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * Submits the entered password through [onSubmit]. On a `true` result the field is cleared
 * and [onSuccess] runs; on `false` an error message is shown. Any other exception becomes a
 * save error, while [CancellationException] is rethrown. [busy] is always cleared at the end.
 */
internal suspend fun submitChatPassword(
    onSubmit: suspend (String) -> Boolean,
    onSuccess: () -> Unit,
    unhide: Boolean,
    passwordValue: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        if (onSubmit(passwordValue.value)) {
            // Cleared only on success, so a failed entry stays in the field.
            passwordValue.value = ""
            onSuccess()
        } else {
            // A false result means a wrong password only when unhiding; otherwise the save failed.
            error.value = if (unhide) "Incorrect password. Try again."
            else "Could not save. Please try again."
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing a save error.
        throw e
    } catch (e: Exception) {
        error.value = "Could not save. Please try again."
    } finally {
        busy.value = false
    }
}
