/*
 * Maps a list index to the content type of the conversation at that index through the supplied
 * contentType function; indexes outside items throw.
 */
package com.zenrovex.letstalkh.ui.screens.home

class ChatsTabTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ConversationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
