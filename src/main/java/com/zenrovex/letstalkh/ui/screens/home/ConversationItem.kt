package com.zenrovex.letstalkh.ui.screens.home

// ==================== Data Models ====================

data class ConversationItem(
    val peerId: String,
    val peerPin: String,
    val displayName: String,
    val lastMessage: String,
    val timestamp: Long,
    val messageStatus: String,
    val isSentByMe: Boolean = false,
    val unreadCount: Int = 0,
    val profilePicUrl: String? = null,
    val isOnline: Boolean = false,
    val isPinned: Boolean = false,
    val missedCalls: Int = 0,
    val isGroup: Boolean = false,
    val isBroadcast: Boolean = false
)
