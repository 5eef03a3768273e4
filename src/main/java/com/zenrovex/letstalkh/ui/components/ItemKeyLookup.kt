/*
 * Maps an index to its item's key; out-of-range indices throw.
 */
package com.zenrovex.letstalkh.ui.components

private class ItemKeyLookup<Q>(
    private val key: (Q) -> Any,
    private val items: List<Q>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
