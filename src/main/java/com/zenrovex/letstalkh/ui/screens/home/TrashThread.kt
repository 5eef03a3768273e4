/*
 * Holds one deleted conversation for the trash screen: the preview of its last message, its peer
 * details, when it was deleted, and the messages kept with it.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.MessageEntity

data class TrashThread(
    val peerId: String,
    val peerPin: String,
    val displayName: String,
    val lastMessage: String,
    val timestamp: Long,
    val messageStatus: String,
    val isSentByMe: Boolean,
    val profilePicUrl: String?,
    val deletedAt: Long,
    val messages: List<MessageEntity>,
    val isGroup: Boolean = false,
    val isBroadcast: Boolean = false,
)
