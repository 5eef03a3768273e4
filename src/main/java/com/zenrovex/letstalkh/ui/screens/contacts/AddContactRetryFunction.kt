/*
 * Wraps the view model as a no-argument callback that retries the profile lookup.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal class AddContactRetryFunction(
    private val viewModel: AddContactViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryProfileLookup()
    }
}
