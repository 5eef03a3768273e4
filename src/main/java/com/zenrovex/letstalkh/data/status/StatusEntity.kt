/*
 * Defines the Room row for one status in the statuses table: owner identity, media or text content
 * with styling, timing, seen state and JSON-encoded engagement, publication and sharing data.
 */
package com.zenrovex.letstalkh.data.status

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * StatusEventStore decodes and rewrites engagementJson, and its "[]" default starts a status with
 * no engagement entries.
 */
@Entity(tableName = "statuses")
data class StatusEntity(
    @PrimaryKey
    val id: String,
    val userId: String,             // owner
    val userName: String,
    val userAvatarUri: String? = null,

    val type: String,
    val mediaUri: String? = null,
    val caption: String? = null,

    // Text-status fields
    val text: String? = null,
    val backgroundColor: Long = 0xFFB71C1CL,
    val fontIndex: Int = 0,

    val doodleOverlayUri: String? = null,
    val isHd: Boolean = false,

    // Timing (epoch millis)
    val timestamp: Long = System.currentTimeMillis(),

    val seen: Boolean = false,
    val durationSeconds: Int = 5,

    /** Compact status engagement ledger. */
    val engagementJson: String = "[]",
    val engagementVersion: Int = 2,
    val publicationJson: String? = null,
    val sharedWithJson: String = "[]"
)
