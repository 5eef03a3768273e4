/*
 * Cancels one message through the callback and clears the selection only on success. Exception
 * text goes to error, falling back to toString, and busy always resets.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity

internal suspend fun deleteFutureMessage(
    message: MessageEntity,
    onCancel: suspend (String) -> Unit,
    selectedMessage: MutableState<MessageEntity?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        onCancel(message.messageId)
        selectedMessage.value = null
    } catch (t: Exception) {
        error.value = t.message ?: t.toString()
    } finally {
        busy.value = false
    }
}
