/*
 * Maps a list index to the content type of the contact at that index; contentType is typed
 * Nothing?, so every result is null.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactsContentTypeLookup(
    private val contentType: (ContactEntity) -> Nothing?,
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
