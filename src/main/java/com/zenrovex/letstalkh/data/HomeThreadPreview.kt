package com.zenrovex.letstalkh.data

/** Latest thread message together with the thread's unread count. */
data class HomeThreadPreview(
    val message: MessageEntity,
    val unreadCount: Int
)
