/*
 * Holds one call's display-ready fields, with extension properties that derive labels and flags
 * from its direction, status and media type.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus

/**
 * formattedTime, durationText and dateGroupKey arrive already formatted, and timestamp keeps the
 * raw Long beside them.
 */
data class DetailedCallRecord(
    val callId: String,
    val direction: CallDirection,
    val status: CallStatus,
    val mediaType: CallMediaType,
    val formattedTime: String,
    val durationText: String,
    val dateGroupKey: String,
    val timestamp: Long,
    val statusText: String = "",
    val isMissed: Boolean = false
)

val DetailedCallRecord.displayTime: String get() = formattedTime
/** The status as one word, e.g. "Declined"; an outgoing call nobody answered was cancelled, as in callHistoryLabel. */
val DetailedCallRecord.statusLabel: String get() =
    if (status == CallStatus.MISSED && direction == CallDirection.OUTGOING) "Cancelled"
    else status.name.lowercase().replaceFirstChar { it.uppercase() }
/**
 * Only AUDIO_VIDEO counts as video, so any other media type gives false.
 */
val DetailedCallRecord.isVideo: Boolean get() = mediaType == CallMediaType.AUDIO_VIDEO
val DetailedCallRecord.isIncoming: Boolean get() = direction == CallDirection.INCOMING
