/*
 * Works the same way as the contact version, but over a list of any element type, nulls included.
 */
package com.zenrovex.letstalkh.ui.screens.community

class ListItemContentType(
    private val contentType: (Any?) -> Nothing?,
    private val items: List<Any?>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
