package com.zenrovex.letstalkh.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per call, keyed by callId; mergeCallSnapshots combines two snapshots of the same call
 * into a single row.
 */
@Entity(tableName = "calls")
data class CallEntity(
    @PrimaryKey val callId: String,
    val peerId: String,
    val direction: CallDirection,
    val status: CallStatus,
    val mediaType: CallMediaType = CallMediaType.AUDIO_ONLY,
    val startedAt: Long,
    val connectedAt: Long?,
    val endedAt: Long?,
    val durationMs: Long,
    val usedTurnRelay: Boolean,
    val safetyNumberVerified: Boolean,
    // Whether a missed incoming call has been seen; other calls stay read.
    val isRead: Boolean = true,
    // Whether the call took place within a group.
    val isGroup: Boolean = false,
)
