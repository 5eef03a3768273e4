/*
 * Merges a stored and an incoming snapshot of one call into a single row. An ended snapshot
 * becomes the base, with the stored one checked first. Start and connect times take the earliest
 * value, and flags and video are OR-ed. Status and duration are rebuilt from the merged connect
 * time.
 */
@file:JvmName("CallHistoryKt")

package com.zenrovex.letstalkh.data.db.entities

fun mergeCallSnapshots(existing: CallEntity?, incoming: CallEntity): CallEntity {
    if (existing == null) return incoming.copy(durationMs = incoming.durationMs.coerceAtLeast(0L))
    // Throws IllegalArgumentException when the two snapshots belong to different calls.
    require(existing.callId == incoming.callId)
    val connectedAt = listOfNotNull(existing.connectedAt, incoming.connectedAt).minOrNull()
    val terminal = when {
        existing.endedAt != null -> existing
        incoming.endedAt != null -> incoming
        else -> null
    }
    val unfinishedAnswer = listOf(existing, incoming).any {
        it.status == CallStatus.ANSWERED && it.connectedAt == null && it.endedAt == null
    }
    var best = terminal ?: if (
        existing.connectedAt != null ||
        (existing.status == CallStatus.ANSWERED && incoming.status == CallStatus.MISSED)
    ) {
        existing
    } else {
        incoming
    }
    // An ANSWERED snapshot with no times, merged onto a MISSED base with no connect time anywhere,
    // becomes FAILED.
    val answeredWithoutTimes = unfinishedAnswer && best.status == CallStatus.MISSED
    val status = when {
        connectedAt != null -> CallStatus.ANSWERED
        answeredWithoutTimes -> CallStatus.FAILED
        else -> best.status
    }
    val duration = when {
        terminal == null || connectedAt == null -> 0L
        terminal.connectedAt != null -> terminal.durationMs.coerceAtLeast(0L)
        else -> (terminal.endedAt!! - connectedAt).coerceAtLeast(0L)
    }
    return best.copy(
        peerId = existing.peerId,
        direction = existing.direction,
        status = status,
        mediaType = if (
            existing.mediaType == CallMediaType.AUDIO_VIDEO ||
            incoming.mediaType == CallMediaType.AUDIO_VIDEO
        ) CallMediaType.AUDIO_VIDEO else CallMediaType.AUDIO_ONLY,
        startedAt = minOf(existing.startedAt, incoming.startedAt),
        connectedAt = connectedAt,
        durationMs = duration,
        usedTurnRelay = existing.usedTurnRelay || incoming.usedTurnRelay,
        safetyNumberVerified = existing.safetyNumberVerified || incoming.safetyNumberVerified,
        isGroup = existing.isGroup || incoming.isGroup,
        isRead = when {
            // Only a missed result keeps a read flag, taken from the stored snapshot first.
            status != CallStatus.MISSED -> true
            existing.isMissedCall() -> existing.isRead
            best.isMissedCall() -> best.isRead
            else -> true
        },
    )
}
