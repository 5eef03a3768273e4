/*
 * Binds one contact to the view model so that invoking it calls toggleContact with that contact.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ToggleContactAction(
    private val viewModel: NewBroadcastViewModel,
    private val contact: ContactEntity
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleContact(contact)
    }
}
