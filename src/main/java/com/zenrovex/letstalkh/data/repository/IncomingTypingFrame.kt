/*
 * Typing-state record where each field, groupId included, is nullable and defaults to null.
 */
package com.zenrovex.letstalkh.data.repository

data class IncomingTypingFrame(
    val type: String? = null,
    val senderId: String? = null,
    val pin: String? = null,
    val groupId: String? = null,
    val typing: Boolean? = null
)
