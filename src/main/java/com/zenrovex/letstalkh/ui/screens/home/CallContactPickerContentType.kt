/*
 * Turns a per-contact content-type function into a lookup by position in items.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class CallContactPickerContentType(
    private val contentType: Function1<ContactEntity, Any?>,
    private val items: List<ContactEntity>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
