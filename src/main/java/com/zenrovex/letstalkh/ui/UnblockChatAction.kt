/*
 * Builds a coroutine block that unblocks the chat by calling blockChat with false.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun unblockChatAction(
    viewModel: ChatViewModel,
    notice: MutableState<String?>
): suspend CoroutineScope.() -> Unit {
    return {
        try {
            viewModel.blockChat(false)
            notice.value = "User unblocked."
        } catch (e: Exception) {
            // The failure's message becomes the notice, and that message may be null.
            notice.value = e.message
        }
    }
}
