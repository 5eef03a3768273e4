/*
 * Maps a list index to whatever key function returns for the contact at that position in items.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ItemKeyMapper(
    private val key: (contact: ContactEntity?) -> Any?,
    private val items: List<ContactEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
