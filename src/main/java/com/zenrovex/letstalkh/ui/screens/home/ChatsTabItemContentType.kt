/*
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal class ChatsTabItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
