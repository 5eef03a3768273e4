/*
 * Turns a per-contact content-type function into an index-based one by reading the contact at that
 * index.
 */
package com.zenrovex.letstalkh.ui.screens.community

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactItemContentType(
    private val contentType: (ContactEntity) -> Nothing?,
    private val items: List<ContactEntity>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
