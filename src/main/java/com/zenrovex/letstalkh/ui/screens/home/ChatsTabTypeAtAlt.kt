/*
 * Looks up the conversation at the given index and returns whatever contentType yields for it; an
 * index outside items throws.
 */
package com.zenrovex.letstalkh.ui.screens.home

class ChatsTabTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ConversationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
