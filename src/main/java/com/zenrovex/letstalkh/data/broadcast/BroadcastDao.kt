/*
 * Declares the Room data access for the broadcast_lists table. It offers inserts that replace a
 * row on a matching key, whole-row updates, and reads ordered by recency, either as one-shot
 * suspend calls or as Flows that re-emit on table changes. It also provides lookups by broadcastId
 * and a narrow last-message update.
 */
package com.zenrovex.letstalkh.data.broadcast

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BroadcastDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBroadcast(broadcast: BroadcastEntity)
    
    @Update
    suspend fun updateBroadcast(broadcast: BroadcastEntity)
    
    /**
     * Rows with lastTimestamp above zero sort by it and the rest by createdAt, newest first; a
     * list created at 500 with lastTimestamp 0 ranks above one last messaged at 300.
     */
    @Query("SELECT * FROM broadcast_lists ORDER BY CASE WHEN lastTimestamp > 0 THEN lastTimestamp ELSE createdAt END DESC")
    fun getAllBroadcastsFlow(): Flow<List<BroadcastEntity>>
    
    @Query("SELECT * FROM broadcast_lists ORDER BY CASE WHEN lastTimestamp > 0 THEN lastTimestamp ELSE createdAt END DESC")
    suspend fun getAllBroadcasts(): List<BroadcastEntity>
    
    @Query("SELECT * FROM broadcast_lists WHERE broadcastId = :broadcastId LIMIT 1")
    suspend fun getBroadcastById(broadcastId: String): BroadcastEntity?
    
    @Query("SELECT * FROM broadcast_lists WHERE broadcastId = :broadcastId LIMIT 1")
    fun getBroadcastByIdFlow(broadcastId: String): Flow<BroadcastEntity?>
    
    @Query("UPDATE broadcast_lists SET lastMessage = :lastMessage, lastTimestamp = :timestamp WHERE broadcastId = :broadcastId")
    suspend fun updateLastMessage(broadcastId: String, lastMessage: String, timestamp: Long)
    
    @Query("DELETE FROM broadcast_lists WHERE broadcastId = :broadcastId")
    suspend fun deleteBroadcast(broadcastId: String)
}
