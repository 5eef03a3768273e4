/*
 * Sends an emoji reaction for one message and shows any failure as an on-screen notice instead of
 * throwing.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrovex.letstalkh.data.MessageEntity

internal suspend fun reactToMessage(
    viewModel: ChatViewModel,
    actionMessage: MessageEntity,
    emoji: String,
    selectedMessageIds: SnapshotStateList<String>,
    notice: MutableState<String?>
) {
    try {
        viewModel.react(actionMessage.messageId, emoji)
        // Selection is cleared only when the reaction call returned without throwing.
        selectedMessageIds.clear()
    } catch (e: Exception) {
        notice.value = e.message ?: "Could not react."
    }
}
