/*
 * Asks the view model to start a session repair and shows one of two notices, depending on whether
 * it started.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState

private suspend fun requestMessageRepair(
    viewModel: ChatViewModel,
    notice: MutableState<String?>
) {
    val requested = viewModel.requestSessionRepair()
    notice.value = if (requested) "Repair requested. Ask your contact to resend this message."
    else "Could not start repair. Check your connection and contact details."
}
