package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity

/**
 * Returns a handler; at most one pending message is selected at a time.
 */
internal fun togglePendingSelection(
    message: MessageEntity,
    pendingSelection: MutableState<String?>,
): () -> Unit = {
    // Deselect when the message is already selected, otherwise select it
    pendingSelection.value = if (pendingSelection.value == message.messageId) null else message.messageId
}
