/*
 * Same behaviour as ToggleContactAction: invoking it passes the bound contact to the view model's
 * toggleContact.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ToggleContactAction2(
    private val viewModel: NewBroadcastViewModel,
    private val contact: ContactEntity
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleContact(contact)
    }
}
