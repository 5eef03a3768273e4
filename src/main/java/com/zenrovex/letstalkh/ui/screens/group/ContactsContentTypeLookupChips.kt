/*
 * Applies contentType to items[index]; an index outside the list fails at that lookup.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactsContentTypeLookupChips(
    private val contentType: (ContactEntity) -> Nothing?,
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
