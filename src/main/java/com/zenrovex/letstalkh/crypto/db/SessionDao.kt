package com.zenrovex.letstalkh.crypto.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionDao {
    /**
     * REPLACE means a list entry whose peerId already exists overwrites the whole stored row,
     * createdAt included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSessions(sessions: List<SessionEntity>)

    // Looks up one session whose peerId is among the given aliases. When an
    // identity key (hex) is supplied, the stored identity key must match it.
    // Rows with peerId == canonicalId come first, then the most recently used.
    @Query(
        """
        SELECT * FROM ratchet_sessions WHERE peerId IN (:aliases)
        AND (:identityKey IS NULL OR hex(identityKeyPublic) = :identityKey COLLATE NOCASE)
        ORDER BY CASE WHEN peerId = :canonicalId THEN 0 ELSE 1 END, lastMessageAt DESC
        LIMIT 1
        """
    )
    /**
     * SQLite's hex() yields uppercase digits, so NOCASE lets a lowercase identityKey match too.
     */
    suspend fun findPeerSession(
        canonicalId: String,
        aliases: List<String>,
        identityKey: String? = null
    ): SessionEntity?

    // Deletes every stored ratchet session.
    @Query("DELETE FROM ratchet_sessions")
    suspend fun nukeAllSessions()
}
