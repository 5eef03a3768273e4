/*
 * Turns an index into the key function's result for that item; out-of-range indices throw.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
