/*
 * Builds a coroutine block that requests an encryption session repair and reports the outcome as a
 * notice.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun requestSessionRepairAction(
    viewModel: ChatViewModel,
    notice: MutableState<String?>
): suspend CoroutineScope.() -> Unit {
    return {
        val repaired = viewModel.requestSessionRepair()
        // The notice text depends only on the Boolean result, and this block catches no exception.
        notice.value = if (repaired) {
            "Encryption repair requested. Ask your contact to resend any unreadable messages."
        } else {
            "Couldn’t prepare chat encryption repair. Check your connection and try again."
        }
    }
}
