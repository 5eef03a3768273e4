package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import java.util.UUID

/**
 * Checks incoming missed-call events and turns them into call records.
 */
object MissedCallPolicy {
    const val RING_TIMEOUT_MS = 45_000L
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    const val RETENTION_MS = 7 * 24 * 60 * 60 * 1000L

    // Accepts only canonical UUIDs, known media types, and times within retention (15 s clock skew, 2 min max ring).
    fun valid(event: MissedCallEvent, now: Long = System.currentTimeMillis()): Boolean {
        // The round-trip comparison rejects any form other than lowercase canonical, such as
        // uppercase. A null groupId passes the last check.
        val oneOnOne = runCatching { UUID.fromString(event.callId).toString() == event.callId }.getOrDefault(false)
        return oneOnOne &&
            event.mediaType in setOf("AUDIO_ONLY", "AUDIO_VIDEO") &&
            event.startedAt > 0 && event.startedAt >= now - RETENTION_MS &&
            event.endedAt >= event.startedAt && event.endedAt <= now + 15_000L &&
            event.endedAt - event.startedAt <= 120_000L &&
            event.groupId?.let { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) } != false
    }

    /**
     * Group calls are stored under groupId, others under peerId. valueOf throws for an unknown
     * media type, so run valid() first.
     */
    fun record(event: MissedCallEvent, peerId: String) = CallEntity(
        event.callId, event.groupId ?: peerId,
        CallDirection.INCOMING, CallStatus.MISSED, CallMediaType.valueOf(event.mediaType),
        event.startedAt, null, event.endedAt, 0L, false, false, false, event.groupId != null,
    )

    /**
     * Closes incoming calls that never connected or ended. An ANSWERED call becomes FAILED and
     * expired. Any other call becomes MISSED, expiring only past retention. An expired call is
     * stored as read, so it raises no missed-call notice.
     */
    fun recover(call: CallEntity, now: Long): CallEntity {
        if (call.direction != CallDirection.INCOMING || call.connectedAt != null || call.endedAt != null) return call
        val missed = call.status != CallStatus.ANSWERED
        return call.copy(status = if (missed) CallStatus.MISSED else CallStatus.FAILED,
            endedAt = call.startedAt + if (call.isGroup) 60_000L else RING_TIMEOUT_MS, isRead = !missed || call.startedAt < now - RETENTION_MS)
    }
}
