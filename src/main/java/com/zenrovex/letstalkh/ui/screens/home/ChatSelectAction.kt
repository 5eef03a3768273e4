/*
 * Zero-argument callback that, when invoked, passes the stored conversation's peerId to
 * onSelectChat.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal class ChatSelectAction(
    private val onSelectChat: (String) -> Unit,
    private val conv: ConversationItem,
) : () -> Unit {
    override fun invoke() {
        onSelectChat(conv.peerId)
    }
}
