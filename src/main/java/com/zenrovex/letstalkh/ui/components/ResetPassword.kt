/*
 * Suspends on the view model's reset, forwarding both passwords and the completion callback.
 */
package com.zenrovex.letstalkh.ui.components

suspend fun resetPassword(model: HiddenChatRecoveryViewModel, password: String, confirm: String, onComplete: () -> Unit) {
    model.reset(password, confirm, onComplete)
}
