/*
 * Index-based key lookup: reads items[index], then applies key; an index out of range throws
 * before key runs.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ItemKeyMapper3(
    private val key: (contact: ContactEntity?) -> Any?,
    private val items: List<ContactEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
