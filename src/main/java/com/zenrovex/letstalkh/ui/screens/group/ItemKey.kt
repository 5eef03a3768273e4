/*
 * Resolves an index to its item's key; an out-of-range index throws.
 */
package com.zenrovex.letstalkh.ui.screens.group

private class ItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
