/*
 * Shape of a decoded status reply; decodeReply in StatusProtocol checks every field.
 */
package com.zenrovex.letstalkh.data.status

data class StatusReply(
    val statusId: String,
    val ownerId: String,
    val statusType: String,
    val summary: String,
    val postedAt: Long,
    val text: String,
    val reaction: String? = null,
)
