/*
 * Suspending pass-through that calls the view model's send from the caller's coroutine.
 */
package com.zenrovex.letstalkh.ui.components

suspend fun sendQr(model: HiddenChatRecoveryViewModel) {
    model.send()
}
