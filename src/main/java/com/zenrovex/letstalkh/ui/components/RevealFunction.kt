/*
 * Wraps the view model's reveal as a no-argument callback.
 */
package com.zenrovex.letstalkh.ui.components

class RevealFunction(private val viewModel: HiddenChatRecoveryViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.reveal()
    }
}
