/*
 * Adapts a per-request content-type function to the index-based form the lazy list needs.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity

internal class SentRequestsContentTypeAt(
    private val contentType: (ContactRequestEntity) -> Any?,
    private val items: List<ContactRequestEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
