/*
 * Maps a list index to its item's content type through the given function.
 */
package com.zenrovex.letstalkh.ui.components

private class ItemContentTypeLookup<Q>(
    private val contentType: (Q) -> Any?,
    private val items: List<Q>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
