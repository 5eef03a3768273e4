/*
 * Suspending pass-through that calls the view model's verify from the caller's coroutine.
 */
package com.zenrovex.letstalkh.ui.components

suspend fun verifyQr(model: HiddenChatRecoveryViewModel) {
    model.verify()
}
