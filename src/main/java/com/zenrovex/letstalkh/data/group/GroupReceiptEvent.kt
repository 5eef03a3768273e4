/*
 * Receipt payload saying when a group message was delivered and, optionally, read.
 */
package com.zenrovex.letstalkh.data.group

data class GroupReceiptEvent(
    val groupId: String,
    val messageId: String,
    val deliveredAt: Long,
    val readAt: Long? = null,
    val version: Int = 1,
)
