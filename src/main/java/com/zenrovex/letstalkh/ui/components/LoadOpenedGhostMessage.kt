/*
 * Loads a ghost message by id into Compose state and turns a missing message or a failure into
 * error text.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.repository.OpenedGhostMessage
import java.util.concurrent.CancellationException

internal suspend fun loadOpenedGhostMessage(
    load: suspend (String) -> OpenedGhostMessage?,
    messageId: String,
    opened: MutableState<OpenedGhostMessage?>,
    error: MutableState<String?>
) {
    try {
        val result = load(messageId)
        opened.value = result
        // A null result means the message was already opened; opened is still set to null.
        if (opened.value == null) {
            error.value = "This ghost message has already been opened."
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Uses the exception's own message if it has one.
        error.value = e.message ?: "Could not open this message."
    }
}
