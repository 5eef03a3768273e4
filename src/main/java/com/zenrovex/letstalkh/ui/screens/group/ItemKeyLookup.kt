/*
 * Adapts a per-item key function to take a list index; invalid indices throw.
 */
package com.zenrovex.letstalkh.ui.screens.group

private class ItemKeyLookup<T>(private val key: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return this.key.invoke(this.items.get(i))
    }
}
