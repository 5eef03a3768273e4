/*
 * Routes a tapped conversation through openConversation, along with the callbacks for broadcast,
 * group and direct chats. Which callback fires is decided inside openConversation, not here.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal class HomeScreenOpenConversation(
    private val onNavigateToBroadcastChat: (String) -> Unit,
    private val onNavigateToGroupChat: (String) -> Unit,
    private val onNavigateToChat: (String) -> Unit,
) : (ConversationItem) -> Unit {
    override fun invoke(conversation: ConversationItem) {
        openConversation(
            onNavigateToBroadcastChat = onNavigateToBroadcastChat,
            onNavigateToGroupChat = onNavigateToGroupChat,
            onNavigateToChat = onNavigateToChat,
            conversation = conversation,
        )
    }
}
