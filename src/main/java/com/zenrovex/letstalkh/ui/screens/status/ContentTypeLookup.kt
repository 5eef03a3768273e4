/*
 * Maps a list index to the content type of the item at that index.
 */
package com.zenrovex.letstalkh.ui.screens.status

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
