/*
 * Resolves an index to its item's content type; an out-of-range index throws.
 */
package com.zenrovex.letstalkh.ui.screens.group

private class ItemContentType(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
