/*
 * Records a call's id, start and end times, media type and optional group.
 */
package com.zenrovex.letstalkh.call

data class MissedCallEvent(
    val callId: String,
    val startedAt: Long,
    val endedAt: Long,
    val mediaType: String,
    val groupId: String? = null,
)
