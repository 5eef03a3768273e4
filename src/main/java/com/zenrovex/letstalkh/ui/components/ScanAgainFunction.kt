/*
 * Wraps the view model's scanAgain as a no-argument callback.
 */
package com.zenrovex.letstalkh.ui.components

class ScanAgainFunction(private val viewModel: HiddenChatRecoveryViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.scanAgain()
    }
}
