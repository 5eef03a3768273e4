/*
 * Plain data record for a broadcast list, its recipients and its latest message preview.
 */
package com.zenrovex.letstalkh.data.broadcast

/**
 * createdAt defaults to the construction time, while lastTimestamp stays 0 unless set.
 */
data class BroadcastEntity(
    val broadcastId: String,
    val name: String = "",
    val recipientPins: String = "",
    val recipientNames: String = "",
    val memberCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val lastMessage: String = "",
    val lastTimestamp: Long = 0
)
