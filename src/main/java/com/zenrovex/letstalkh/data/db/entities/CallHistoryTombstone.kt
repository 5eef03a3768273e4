/*
 * Room row pairing a call id with an expiry timestamp.
 */
package com.zenrovex.letstalkh.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_history_tombstones")
data class CallHistoryTombstone(
    @PrimaryKey val callId: String,
    val expiresAt: Long,
)
