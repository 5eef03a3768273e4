package com.zenrovex.letstalkh.data

/**
 * Evaluates to 2048 × 1024 × 1024 = 2,147,483,648 bytes, kept as Long.
 */
const val MAX_CHAT_ATTACHMENT_BYTES = 2048L * 1024 * 1024
