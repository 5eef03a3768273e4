/*
 * Maps a list index to the String key that key produces for the contact at that index.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactsKeyLookup(
    private val key: (ContactEntity) -> String,
    private val items: List<ContactEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
