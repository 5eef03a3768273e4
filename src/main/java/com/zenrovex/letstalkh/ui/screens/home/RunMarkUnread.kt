package com.zenrovex.letstalkh.ui.screens.home

/**
 * Sets the latest incoming message of each chat back to DELIVERED, as markChatUnread does for one.
 * The stored messages are read once for all the chats; a chat with no incoming message is left as
 * it is.
 */
internal suspend fun runMarkUnread(peerIds: Set<String>, viewModel: HomeViewModel) {
    val incoming = viewModel.messageDao.getAllMessages().filter { !it.isSentByMe }
    for (peerId in peerIds) {
        val threadIds = viewModel.chatRepository.threadAliases(peerId)
        val latestIncoming = incoming
            .filter { it.peerId in threadIds }
            .maxByOrNull { it.timestamp }
        if (latestIncoming != null) {
            viewModel.messageDao.updateMessageStatus(latestIncoming.messageId, "DELIVERED")
        }
    }
}
