/*
 * Maps a list index to the key of its item.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
