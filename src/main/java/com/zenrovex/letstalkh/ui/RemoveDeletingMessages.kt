/*
 * Removes every message id held in the deleting state through the view model, forwards the
 * remote-delete flag, then clears the selection.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun removeDeletingMessages(
    viewModel: ChatViewModel,
    selectedMessageIds: SnapshotStateList<String>,
    deletingIds: MutableState<List<String>>,
    deleteRemotely: Boolean
) {
    viewModel.removeMessages(deletingIds.value, deleteRemotely)
    selectedMessageIds.clear()
}
