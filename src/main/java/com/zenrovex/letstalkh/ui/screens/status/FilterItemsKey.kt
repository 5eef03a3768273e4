/*
 * Derives a key for an index by passing the array element at that index to the key function.
 */
package com.zenrovex.letstalkh.ui.screens.status

internal class FilterItemsKey(
    private val key: (Any) -> Any,
    private val items: Array<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
            items[index],
        )
    }
}
