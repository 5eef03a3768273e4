package com.zenrovex.letstalkh.security

/**
 * Capture setting of a chat: the policy's wire name, when it was changed and
 * its version.
 */
data class ChatCaptureSetting(
    val mode: String,
    val changedAt: Long,
    val version: Int = 1,
)
