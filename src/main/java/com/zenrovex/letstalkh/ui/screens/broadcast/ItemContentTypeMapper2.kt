/*
 * Gives the content type for a list index by applying contentType to the contact stored there,
 * null entries included.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class ItemContentTypeMapper2(
    private val contentType: (contact: ContactEntity?) -> Any?,
    private val items: List<ContactEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
