/*
 * Turns an index into its item's content type; an out-of-range index throws from the list lookup.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
