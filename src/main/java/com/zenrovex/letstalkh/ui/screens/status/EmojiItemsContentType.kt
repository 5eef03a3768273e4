/*
 * Turns an item-based content-type lambda into an index-based one by passing items[index] to it.
 */
package com.zenrovex.letstalkh.ui.screens.status

internal class EmojiItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
