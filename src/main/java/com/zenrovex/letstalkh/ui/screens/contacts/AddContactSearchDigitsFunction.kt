/*
 * Wraps the view model as a String callback that passes each search-digits change to
 * updateSearchDigits.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal class AddContactSearchDigitsFunction(
    private val viewModel: AddContactViewModel,
) : (String) -> Unit {
    override fun invoke(digits: String) {
        viewModel.updateSearchDigits(digits)
    }
}
