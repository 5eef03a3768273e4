/*
 * Derives the key for an index from the contact stored at that index.
 */
package com.zenrovex.letstalkh.ui.screens.community

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactItemKey(
    private val key: (ContactEntity) -> String,
    private val items: List<ContactEntity>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
