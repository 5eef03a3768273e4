/*
 * Turns stored call records and contacts into the groups and text shown in call history.
 * groupCallHistory merges calls to one contact, newest first, and the formatting helpers take a
 * "now" value that callHistoryClock keeps ticking so relative times refresh. callHistoryLabel
 * builds the wording from direction, media type, group flag and final status.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits the current time at once and then every 30 seconds until the collector is cancelled, so
 * "minutes ago" text is at most half a minute stale.
 */
fun callHistoryClock(): Flow<Long> = flow {
    while (true) {
        emit(System.currentTimeMillis())
        delay(30_000)
    }
}

/**
 * Gives the peer id plus the pin and user id of the first contact matching it on either field,
 * with blanks and repeats dropped; for example "u1" with a contact whose pin is "123" gives ["u1",
 * "123"].
 */
fun contactAliases(peerId: String, contacts: List<ContactEntity>): List<String> =
    listOfNotNull(peerId, contacts.firstOrNull { it.pin == peerId || it.userId == peerId }?.pin,
        contacts.firstOrNull { it.pin == peerId || it.userId == peerId }?.userId)
        .filter { it.isNotBlank() }.distinct()

fun groupCallHistory(calls: List<CallEntity>, contacts: List<ContactEntity>): List<PeerCallHistory> {
    val byAlias = contacts.flatMap { c ->
        listOfNotNull(c.pin.takeIf { it.isNotBlank() }?.let { it to c },
            c.userId.takeIf { it.isNotBlank() }?.let { it to c })
    }.toMap()
    // Sorting before grouping keeps each list newest first and orders groups by their newest call;
    // a contact's pin and user id share one key, the user id or, if it is blank, the pin.
    return calls.sortedWith(compareByDescending<CallEntity> { it.startedAt }.thenByDescending { it.callId })
        .groupBy { call -> byAlias[call.peerId]?.let { it.userId.ifBlank { it.pin } } ?: call.peerId }
        .map { (peerId, records) -> PeerCallHistory(peerId, byAlias[records.first().peerId], records) }
}

fun callHistoryDateGroup(timestamp: Long, now: Long,
    zoneId: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String {
    val date = Instant.ofEpochMilli(timestamp).atZone(zoneId).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate()
    return when (date) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> date.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", locale))
    }
}

fun callHistoryTimestamp(timestamp: Long, now: Long,
    zoneId: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String {
    val dateGroup = callHistoryDateGroup(timestamp, now, zoneId, locale)
    // Future timestamps count as zero minutes; once 60 minutes have passed, even on the same day,
    // the text falls back to "Today, h:mm a".
    val minutesAgo = (now - timestamp).coerceAtLeast(0L) / 60_000L
    val time = Instant.ofEpochMilli(timestamp).atZone(zoneId)
        .format(DateTimeFormatter.ofPattern("h:mm a", locale))
    return when {
        dateGroup == "Today" && minutesAgo == 0L -> "Just now"
        dateGroup == "Today" && minutesAgo == 1L -> "1 minute ago"
        dateGroup == "Today" && minutesAgo < 60L -> "$minutesAgo minutes ago"
        else -> "$dateGroup, $time"
    }
}

fun callHistoryDuration(durationMs: Long): String {
    // Negative input counts as zero; for example 3,725,000 ms is 3725 s, shown as "1h 2m 5s".
    val s = durationMs.coerceAtLeast(0L) / 1000L
    val h = s / 3600L
    val m = s / 60L % 60L
    val sec = s % 60L
    return when {
        h > 0L -> "${h}h ${m}m ${sec}s"
        m > 0L -> "${m}m ${sec}s"
        else -> "${sec}s"
    }
}

fun callHistoryLabel(call: CallEntity): String {
    val group = if (call.isGroup) "group " else ""
    val media = if (call.mediaType == CallMediaType.AUDIO_VIDEO) "video call" else "voice call"
    val dir = if (call.direction == CallDirection.INCOMING) "Incoming" else "Outgoing"
    // A call with no end time is labelled from connectedAt alone, whatever its status; an outgoing
    // missed call reads as "Cancelled".
    return when {
        call.endedAt == null -> if (call.connectedAt != null) "$dir ${group}$media in progress"
        else "$dir ${group}$media"
        call.status == CallStatus.MISSED -> "${if (call.direction == CallDirection.INCOMING) "Missed" else "Cancelled"} $group$media"
        call.status == CallStatus.DECLINED -> "Declined $group$media"
        call.status == CallStatus.FAILED -> "Failed $group$media"
        call.status == CallStatus.CANCELLED -> "Cancelled $group$media"
        else -> "$dir $group$media"
    }
}
