package com.zenrovex.letstalkh.data.repository

/** Remote pairwise and group typing state. */
data class TypingActor(val userId: String, val pin: String, val groupId: String?, val expiresAt: Long)
