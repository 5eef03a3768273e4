/*
 * Resolves an index to a key by applying key to the contact at that position in items.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactsKeyLookupAlt(
    private val key: (ContactEntity) -> String,
    private val items: List<ContactEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
