/*
 * Defines the Room data-access contract for the group_sender_keys table. Rows are inserted, the
 * newest row for a group and sender (or our own row) is fetched, a row's chain key and index are
 * advanced in place, and all of a group's rows are cleared.
 */
package com.zenrovex.letstalkh.crypto.group.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupSenderKeyDao {

    /**
     * With REPLACE, a row whose key conflicts is overwritten instead of causing an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: GroupSenderKeyEntity)

    /**
     * "Active" means the row with the highest id, so newer inserts for the same pair take over
     * without the older rows being removed.
     */
    @Query("SELECT * FROM group_sender_keys WHERE groupId = :groupId AND senderId = :senderId ORDER BY id DESC LIMIT 1")
    suspend fun getActiveKey(groupId: String, senderId: String): GroupSenderKeyEntity?

    @Query("SELECT * FROM group_sender_keys WHERE groupId = :groupId AND isOwnKey = 1 ORDER BY id DESC LIMIT 1")
    suspend fun getOurActiveKey(groupId: String): GroupSenderKeyEntity?

    @Query("UPDATE group_sender_keys SET chainKey = :nextChainKey, currentIndex = :nextIndex WHERE id = :id")
    suspend fun advanceChain(id: Int, nextChainKey: ByteArray, nextIndex: Int)

    @Query("DELETE FROM group_sender_keys WHERE groupId = :groupId")
    suspend fun deleteGroupKeys(groupId: String)
}
