/*
 * Returns key(items[index]), so the key is computed from the contact alone, not from the index.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactsKeyLookupChips(
    private val key: (ContactEntity) -> String,
    private val items: List<ContactEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
