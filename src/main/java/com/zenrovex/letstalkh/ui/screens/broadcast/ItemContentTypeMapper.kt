/*
 * Turns a per-contact content-type function into a lookup by list index; an index outside items
 * throws.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ItemContentTypeMapper(
    private val contentType: (contact: ContactEntity?) -> Any?,
    private val items: List<ContactEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
