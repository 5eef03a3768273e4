/*
 * Turns a list index into a key by applying the supplied key function to items[index]; indexes
 * outside items throw.
 */
package com.zenrovex.letstalkh.ui.screens.home

class ChatsTabKeyAtAlt(
    private val key: (Any?) -> Any,
    private val items: List<ConversationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
