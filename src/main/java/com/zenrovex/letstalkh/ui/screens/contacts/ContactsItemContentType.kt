/*
 * Maps a list index to the content type of that data element.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal class ContactsItemContentType(
    private val type: (Any) -> Any?,
    private val data: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = type(data[index])
}
