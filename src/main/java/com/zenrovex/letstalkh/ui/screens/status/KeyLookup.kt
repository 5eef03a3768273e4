/*
 * Maps a list index to the key computed for the item there.
 */
package com.zenrovex.letstalkh.ui.screens.status

private class KeyLookup(
    private val key: (Any?) -> Any,
    private val items: Array<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
