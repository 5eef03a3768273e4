/*
 * Renders one row of a lazy conversation list by looking up the item at the given index. It adds
 * pin and mute flags read from securePreferences before drawing. A long press always reports the
 * chat to onSelectChat. A plain click selects while any chat is selected, and opens the
 * conversation otherwise.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenrovex.letstalkh.security.SecurePreferences

class ChatsTabConversationItem(
    private val items: List<ConversationItem>,
    private val securePreferences: SecurePreferences,
    private val selectedChatIds: Set<String>,
    private val onSelectChat: (String) -> Unit,
    private val onOpenConversation: (ConversationItem) -> Unit,
    private val unseenStatuses: Map<String, Any?>,
    private val onViewStatuses: (ConversationItem) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) : Unit {
        // An index outside items throws, so the caller's item count must match this list.
        val conv = items[index]
        // Pinned state is read from preferences on every render, so the copy overrides whatever
        // isPinned the list item carried.
        val displayConv = conv.copy(isPinned = securePreferences.isChatPinned(conv.peerId))
        ConversationListItem(
            conversation = displayConv,
            isMuted = securePreferences.isChatMuted(conv.peerId),
            onStatusClick = chatsTabStatusAction(selectedChatIds, unseenStatuses, onViewStatuses, conv),
            isSelected = conv.peerId in selectedChatIds,
            hasStatus = selectedChatIds.isEmpty(),
            onLongClick = { onSelectChat(conv.peerId) },
            onClick = {
                if (selectedChatIds.isNotEmpty()) {
                    onSelectChat(conv.peerId)
                } else {
                    onOpenConversation(conv)
                }
            },
        )
        return Unit
    }
}
