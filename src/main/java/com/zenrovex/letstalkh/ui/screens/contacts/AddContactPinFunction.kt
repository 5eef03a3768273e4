/*
 * Wraps the view model as a String callback that stores the given PIN and fetches its profile.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal class AddContactPinFunction(
    private val viewModel: AddContactViewModel,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        viewModel.setPinAndFetchProfile(pin)
    }
}
