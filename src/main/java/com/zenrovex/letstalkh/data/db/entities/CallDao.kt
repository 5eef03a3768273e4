package com.zenrovex.letstalkh.data.db.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CallDao {
    /**
     * REPLACE overwrites a row with the same key; tombstones are not checked here, so callers use
     * isCallDeleted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCall(call: CallEntity)

    @Update
    suspend fun updateCall(call: CallEntity)

    @Query("SELECT * FROM calls ORDER BY startedAt DESC")
    fun getRecentCalls(): Flow<List<CallEntity>>

    @Query("SELECT * FROM calls WHERE peerId = :peerId ORDER BY startedAt DESC")
    fun getCallsWithPeer(peerId: String): Flow<List<CallEntity>>

    /** Calls whose peerId is any of the given pins, newest first, as one timeline. */
    @Query("SELECT * FROM calls WHERE peerId IN (:peerIds) ORDER BY startedAt DESC")
    fun getCallsWithPeers(peerIds: List<String>): Flow<List<CallEntity>>

    /**
     * Room re-emits this count whenever calls changes.
     */
    @Query("SELECT COUNT(*) FROM calls WHERE direction = 'INCOMING' AND status = 'MISSED' AND endedAt IS NOT NULL AND connectedAt IS NULL AND isRead = 0")
    fun unreadMissedCount(): Flow<Int>

    /**
     * Marks every call with these peers read, missed or not; an empty list updates nothing.
     */
    @Query("UPDATE calls SET isRead = 1 WHERE peerId IN (:peers)")
    suspend fun markMissedCallsRead(peers: List<String>)

    @Query("UPDATE calls SET isRead = 1 WHERE direction = 'INCOMING' AND status = 'MISSED' AND endedAt IS NOT NULL AND connectedAt IS NULL AND isRead = 0")
    suspend fun markMissedCallsRead()

    /**
     * Incoming calls that never reached an end state (no endedAt) and started before [before].
     */
    @Query("SELECT * FROM calls WHERE direction = 'INCOMING' AND endedAt IS NULL AND startedAt < :before")
    suspend fun abandonedIncomingCalls(before: Long): List<CallEntity>

    // ─── Deletion tombstones ────────────────────────────────────────────────
    // Tombstones keep a re-fetch/resync from resurrecting a deleted call for
    // a while after deletion. [deleteCall]/[deleteCallsForPeers]/
    // [deleteCallsSince]/[clearAll] always tombstone before deleting rows.
    @Query("SELECT EXISTS(SELECT 1 FROM call_history_tombstones WHERE callId = :callId AND expiresAt > :now)")
    suspend fun isCallDeleted(callId: String, now: Long): Boolean

    /**
     * On a key conflict, OR REPLACE overwrites the old expiry, so a repeat delete restarts the
     * window.
     */
    @Query("INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) VALUES (:id, :until)")
    suspend fun tombstoneCall(id: String, until: Long)

    // Tombstones last 7 days.
    suspend fun deleteCall(callId: String) {
        // 604800000 ms = 7 × 24 × 3600 × 1000, the seven-day window.
        tombstoneCall(callId, System.currentTimeMillis() + 604800000L)
        deleteCallRow(callId)
    }

    @Query("DELETE FROM calls WHERE callId = :callId")
    suspend fun deleteCallRow(callId: String)

    @Query("INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) SELECT callId, :until FROM calls WHERE peerId IN (:peers)")
    suspend fun tombstonePeers(peers: List<String>, until: Long)

    @Transaction
    suspend fun deleteCallsForPeers(peerIds: List<String>) {
        // Tombstoning must come first: tombstonePeers reads ids from calls, so after the
        // delete it would find nothing to tombstone.
        tombstonePeers(peerIds, System.currentTimeMillis() + 604800000L)
        deleteCallRowsForPeers(peerIds)
    }

    @Query("DELETE FROM calls WHERE peerId IN (:peerIds)")
    suspend fun deleteCallRowsForPeers(peerIds: List<String>)

    @Query("INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) SELECT callId, :until FROM calls WHERE startedAt >= :since")
    suspend fun tombstoneSince(since: Long, until: Long)

    @Transaction
    suspend fun deleteCallsSince(sinceTimestamp: Long) {
        // Same order as deleteCallsForPeers; both queries use startedAt >= since, so exactly the
        // deleted rows get tombstoned.
        tombstoneSince(sinceTimestamp, System.currentTimeMillis() + 604800000L)
        deleteCallRowsSince(sinceTimestamp)
    }

    @Query("DELETE FROM calls WHERE startedAt >= :sinceTimestamp")
    suspend fun deleteCallRowsSince(sinceTimestamp: Long)

    @Query("SELECT * FROM calls WHERE direction = 'INCOMING' AND status = 'MISSED' AND endedAt IS NOT NULL AND connectedAt IS NULL AND isRead = 0")
    suspend fun unreadMissedCalls(): List<CallEntity>

    @Query("SELECT * FROM calls WHERE callId = :callId")
    suspend fun getCall(callId: String): CallEntity?

    @Query("DELETE FROM call_history_tombstones WHERE expiresAt <= :now")
    suspend fun pruneCallTombstones(now: Long)

    @Query("INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) SELECT callId, :until FROM calls")
    suspend fun tombstoneAll(until: Long)

    /**
     * Order matters as in the other deletes: tombstoneAll copies ids from calls before they
     * are removed.
     */
    @Transaction
    suspend fun clearAll() {
        tombstoneAll(System.currentTimeMillis() + 604800000L)
        clearAllRows()
    }

    @Query("DELETE FROM calls")
    suspend fun clearAllRows()
}
