/*
 * Adapts an item-based content-type function to an index-based one by looking up items[index]
 * first.
 */
package com.zenrovex.letstalkh.ui.screens.group

class ItemsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
