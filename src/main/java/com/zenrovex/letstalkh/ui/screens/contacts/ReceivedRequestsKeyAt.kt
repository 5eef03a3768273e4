/*
 * Turns a list index into the key of the received request at that position.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity

internal class ReceivedRequestsKeyAt(
    private val key: (ContactRequestEntity) -> Any,
    private val items: List<ContactRequestEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
