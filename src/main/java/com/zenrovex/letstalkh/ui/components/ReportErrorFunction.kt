/*
 * Exposes the view model's reportError as a (String) -> Unit callback.
 */
package com.zenrovex.letstalkh.ui.components

class ReportErrorFunction(private val viewModel: HiddenChatRecoveryViewModel) : (String) -> Unit {

    override fun invoke(message: String) {
        viewModel.reportError(message)
    }
}
