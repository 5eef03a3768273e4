/*
 * Builds a coroutine block that exits the group and then navigates back, or shows the failure as a
 * notice.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun exitGroupAction(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    notice: MutableState<String?>,
    showExitGroup: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit {
    return {
        try {
            viewModel.exitGroup()
            onBack()
        } catch (e: Exception) {
            notice.value = e.message ?: "Could not exit group."
        }
        // Runs after both success and failure, so the exit dialog flag is cleared either way.
        showExitGroup.value = false
    }
}
