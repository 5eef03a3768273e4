/*
 * Draws one chats-tab row by index: it takes the conversation from items, overlays the pin and
 * mute flags kept in SecurePreferences, and passes the row to ConversationListItem. A tap selects
 * the chat while any chat is selected, and opens it otherwise.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenrovex.letstalkh.security.SecurePreferences

internal class ChatsTabItemContent(
    private val items: List<Any?>,
    private val securePreferences: SecurePreferences,
    private val selectedChatIds: Set<String>,
    private val onSelectChat: (String) -> Unit,
    private val onOpenConversation: (ConversationItem) -> Unit,
    private val unseenStatuses: Map<String, Boolean>,
    private val onViewStatuses: (ConversationItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be a ConversationItem, or this cast throws.
        val conversation = items[index] as ConversationItem

        // Pin state comes from preferences and replaces the item's own isPinned.
        val enriched = conversation.copy(
            isPinned = securePreferences.isChatPinned(conversation.peerId),
        )
        val isMuted = securePreferences.isChatMuted(conversation.peerId)

        val statusAction =
            chatsTabStatusAction(
                selectedChatIds = selectedChatIds,
                unseenStatuses = unseenStatuses,
                onViewStatuses = onViewStatuses,
                item = conversation,
            )

        val isSelected = selectedChatIds.contains(conversation.peerId)

        val noneSelected = selectedChatIds.isEmpty()

        val onLongClick =
            remember(onSelectChat, conversation) {
                { onSelectChat(conversation.peerId) }
            }

        // Keyed on selectedChatIds, so a changed selection rebuilds the lambda instead of keeping
        // the old mode. Example: with {"a"} selected, tapping "b" selects it rather than opening
        // it.
        val onClick =
            remember(selectedChatIds, onSelectChat, conversation, onOpenConversation) {
                {
                    if (selectedChatIds.isNotEmpty()) {
                        onSelectChat(conversation.peerId)
                    } else {
                        onOpenConversation(conversation)
                    }
                }
            }

        ConversationListItem(
            enriched,
            isSelected,
            noneSelected,
            isMuted,
            statusAction,
            onLongClick,
            onClick,
        )
    }
}
