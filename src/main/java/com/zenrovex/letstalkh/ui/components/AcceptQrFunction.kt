/*
 * Wraps the view model's acceptQr as a (String) -> Boolean function value.
 */
package com.zenrovex.letstalkh.ui.components

class AcceptQrFunction(private val viewModel: HiddenChatRecoveryViewModel) : (String) -> Boolean {

    override fun invoke(qr: String): Boolean = viewModel.acceptQr(qr)
}
