/*
 * Resolves an index by passing the contact at that position to contentType, whose Nothing? return
 * type allows only null.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactsContentTypeLookupAlt(
    private val contentType: (ContactEntity) -> Nothing?,
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
