/*
 * Looks up the item at an index and returns contentType applied to it; an out-of-range index
 * throws.
 */
package com.zenrovex.letstalkh.ui.screens.calls

private class ItemContentTypeAtInner (
    val contentType: (Any?) -> Any?,
    val items: List<CallRecordingItem?>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
