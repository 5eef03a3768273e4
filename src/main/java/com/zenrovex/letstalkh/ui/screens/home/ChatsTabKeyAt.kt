/*
 * Adapts an item-key function to index lookup: an index yields the key of items[index], and an
 * out-of-range index throws.
 */
package com.zenrovex.letstalkh.ui.screens.home

class ChatsTabKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<ConversationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
