/*
 * Maps a list index to the key the given function derives for that item.
 */
package com.zenrovex.letstalkh.ui.screens.group

private class ChipKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
