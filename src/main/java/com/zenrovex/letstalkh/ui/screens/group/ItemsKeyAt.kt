/*
 * Turns an item-to-key function into an index-to-key function by reading items[index].
 */
package com.zenrovex.letstalkh.ui.screens.group

class ItemsKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
