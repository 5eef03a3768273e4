/*
 * Maps an index to a key by applying key to items[index].
 */
package com.zenrovex.letstalkh.ui.screens.calls

private class ItemKeyAtInner(
    val key: (Any?) -> Any?,
    val items: List<CallRecordingItem?>
) :(Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
