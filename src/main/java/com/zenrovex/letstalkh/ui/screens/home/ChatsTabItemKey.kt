/*
 * Returns the key computed for items[index]; the index must be in range.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal class ChatsTabItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
