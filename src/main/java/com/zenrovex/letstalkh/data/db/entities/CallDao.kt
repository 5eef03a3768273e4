package com.zenrovex.letstalkh.data.db.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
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

    @Query("SELECT * FROM call_logs ORDER BY timestamp DESC")
    fun getRecentCalls(): Flow<List<CallEntity>>

    @Query("SELECT * FROM call_logs WHERE peerId = :peerId ORDER BY timestamp DESC")
    fun getCallsWithPeer(peerId: String): Flow<List<CallEntity>>

    /** Calls whose peerId is any of the given pins, newest first, as one timeline. */
    @Query("SELECT * FROM call_logs WHERE peerId IN (:peerIds) ORDER BY timestamp DESC")
    fun getCallsWithPeers(peerIds: List<String>): Flow<List<CallEntity>>

    /**
     * Room re-emits this count whenever call_logs changes.
     */
    @Query("SELECT COUNT(*) FROM call_logs WHERE wasMissed = 1 AND wasRead = 0")
    fun unreadMissedCount(): Flow<Int>

    /**
     * Marks every call with these peers read, missed or not; an empty list updates nothing.
     */
    @Query("UPDATE call_logs SET wasRead = 1 WHERE peerId IN (:peers)")
    suspend fun markMissedCallsRead(peers: List<String>)

    @Query("UPDATE call_logs SET wasRead = 1 WHERE wasMissed = 1 AND wasRead = 0")
    suspend fun markMissedCallsRead()

    /**
     * Incoming calls that never reached an end state (durationSeconds == 0,
     * wasMissed == false) and are older than [before].
     */
    @Query("SELECT * FROM call_logs WHERE direction = 'INCOMING' AND durationSeconds = 0 AND wasMissed = 0 AND timestamp < :before")
    suspend fun abandonedIncomingCalls(before: Long): List<CallEntity>

    // ─── Deletion tombstones ────────────────────────────────────────────────
    // Tombstones keep a re-fetch/resync from resurrecting a deleted call for
    // a while after deletion. [deleteCall]/[deleteCallsForPeers]/
    // [deleteCallsSince]/[clearAll] always tombstone before deleting rows.
    @Query("SELECT EXISTS(SELECT 1 FROM call_tombstones WHERE callId = :callId AND deletedUntil > :now)")
    suspend fun isCallDeleted(callId: String, now: Long): Boolean

    /**
     * On a key conflict, OR REPLACE overwrites the old expiry, so a repeat delete restarts the
     * window.
     */
    @Query("INSERT OR REPLACE INTO call_tombstones (callId, deletedUntil) VALUES (:id, :until)")
    suspend fun tombstoneCall(id: String, until: Long)

    // Tombstones last 7 days.
    suspend fun deleteCall(callId: String) {
        // 604800000 ms = 7 × 24 × 3600 × 1000, the seven-day window.
        tombstoneCall(callId, System.currentTimeMillis() + 604800000L)
        deleteCallRow(callId)
    }

    @Query("DELETE FROM call_logs WHERE id = :callId")
    suspend fun deleteCallRow(callId: String)

    @Query("INSERT OR REPLACE INTO call_tombstones (callId, deletedUntil) SELECT id, :until FROM call_logs WHERE peerId IN (:peers)")
    suspend fun tombstonePeers(peers: List<String>, until: Long)

    suspend fun deleteCallsForPeers(peerIds: List<String>) {
        // Tombstoning must come first: tombstonePeers reads ids from call_logs, so after the
        // delete it would find nothing to tombstone.
        tombstonePeers(peerIds, System.currentTimeMillis() + 604800000L)
        deleteCallRowsForPeers(peerIds)
    }

    @Query("DELETE FROM call_logs WHERE peerId IN (:peerIds)")
    suspend fun deleteCallRowsForPeers(peerIds: List<String>)

    @Query("INSERT OR REPLACE INTO call_tombstones (callId, deletedUntil) SELECT id, :until FROM call_logs WHERE timestamp >= :since")
    suspend fun tombstoneSince(since: Long, until: Long)

    suspend fun deleteCallsSince(sinceTimestamp: Long) {
        // Same order as deleteCallsForPeers; both queries use timestamp >= since, so exactly the
        // deleted rows get tombstoned.
        tombstoneSince(sinceTimestamp, System.currentTimeMillis() + 604800000L)
        deleteCallRowsSince(sinceTimestamp)
    }

    @Query("DELETE FROM call_logs WHERE timestamp >= :sinceTimestamp")
    suspend fun deleteCallRowsSince(sinceTimestamp: Long)

    @Query("SELECT * FROM call_logs WHERE wasMissed = 1 AND wasRead = 0")
    suspend fun unreadMissedCalls(): List<CallEntity>

    @Query("SELECT * FROM call_logs WHERE id = :callId")
    suspend fun getCall(callId: String): CallEntity?

    @Query("DELETE FROM call_tombstones WHERE deletedUntil <= :now")
    suspend fun pruneCallTombstones(now: Long)

    @Query("INSERT OR REPLACE INTO call_tombstones (callId, deletedUntil) SELECT id, :until FROM call_logs")
    suspend fun tombstoneAll(until: Long)

    /**
     * Order matters as in the other deletes: tombstoneAll copies ids from call_logs before they
     * are removed.
     */
    suspend fun clearAll() {
        tombstoneAll(System.currentTimeMillis() + 604800000L)
        clearAllRows()
    }

    @Query("DELETE FROM call_logs")
    suspend fun clearAllRows()
}
