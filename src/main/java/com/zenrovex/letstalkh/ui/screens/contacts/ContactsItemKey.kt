/*
 * Maps a list index to the key computed from that data element.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal class ContactsItemKey(
    private val key: (Any) -> Any,
    private val data: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(data[index])
}
