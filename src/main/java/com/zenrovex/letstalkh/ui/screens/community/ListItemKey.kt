/*
 * Maps an index to the key of the item there.
 */
package com.zenrovex.letstalkh.ui.screens.community

class ListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
