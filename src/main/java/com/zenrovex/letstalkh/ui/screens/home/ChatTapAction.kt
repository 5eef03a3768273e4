/*
 * Handles a tap on a conversation: while any chat is selected, the tap passes its peerId to
 * onSelectChat; otherwise it opens the conversation.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal class ChatTapAction(
    private val selectedChatIds: Set<String>,
    private val onSelectChat: (String) -> Unit,
    private val conv: ConversationItem,
    private val onOpenConversation: (ConversationItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A non-empty selection means selection mode, so the return keeps the tap from also
        // navigating.
        if (selectedChatIds.isNotEmpty()) {
            onSelectChat(conv.peerId)
            return
        }
        onOpenConversation(conv)
    }
}
