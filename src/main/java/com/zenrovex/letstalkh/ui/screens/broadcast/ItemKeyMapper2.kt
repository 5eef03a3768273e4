/*
 * Looks up the contact at index in items and returns the key function's result for it, nulls
 * included.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ItemKeyMapper2(
    private val key: (contact: ContactEntity?) -> Any?,
    private val items: List<ContactEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
