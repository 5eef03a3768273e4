/*
 * Binds one contact to the view model so that invoking it calls removeContact with that contact.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class RemoveContactAction(
    private val viewModel: NewBroadcastViewModel,
    private val contact: ContactEntity
) : Function0<Unit> {
    override fun invoke() {
        viewModel.removeContact(contact)
    }
}
