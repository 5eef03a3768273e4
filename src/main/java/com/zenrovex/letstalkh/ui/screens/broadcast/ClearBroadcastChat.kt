/*
 * Suspends while the view model clears, forwarding clearChannel unchanged.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

private suspend fun clearBroadcastChat(viewModel: BroadcastChatViewModel, clearChannel: Boolean) {
    viewModel.clear(clearChannel)
}
