/*
 * Turns a per-item content-type function into an index-based one by looking up items[i] first.
 */
package com.zenrovex.letstalkh.ui.screens.group

private class ItemContentTypeLookup<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return this.contentType.invoke(this.items.get(i))
    }
}
