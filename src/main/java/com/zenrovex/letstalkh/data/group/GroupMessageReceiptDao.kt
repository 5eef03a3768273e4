/*
 * Declares the Room queries for per-member receipt rows of group messages. These are a batch
 * insert that skips conflicting rows, a one-shot read and an observed read of one message's rows
 * ordered case-insensitively by displayName and then memberId, and an in-place merge of
 * timestamps.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupMessageReceiptDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(rows: List<GroupMessageReceiptEntity>)

    @Query("SELECT * FROM group_message_receipts WHERE messageId = :messageId ORDER BY displayName COLLATE NOCASE, memberId")
    suspend fun get(messageId: String): List<GroupMessageReceiptEntity>

    @Query("SELECT * FROM group_message_receipts WHERE messageId = :messageId ORDER BY displayName COLLATE NOCASE, memberId")
    fun observe(messageId: String): Flow<List<GroupMessageReceiptEntity>>

    /** Merge a status tick forward-only (never regress delivered/read). Null leaves a column as-is. */
    @Query("""UPDATE group_message_receipts SET
        deliveredAt = CASE WHEN :delivered IS NULL THEN deliveredAt
          WHEN deliveredAt IS NULL OR (:delivered > 0 AND :delivered < deliveredAt) THEN :delivered ELSE deliveredAt END,
        readAt = CASE WHEN :seen IS NULL THEN readAt
          WHEN readAt IS NULL OR (:seen > 0 AND :seen < readAt) THEN :seen ELSE readAt END
        WHERE messageId = :messageId AND memberId = :memberId""")
    /**
     * A timestamp is taken only if the column is null, or if the new value is positive and
     * earlier. A stored 500 given 300 becomes 300, and given 700 it stays 500.
     */
    suspend fun merge(messageId: String, memberId: String, delivered: Long?, seen: Long?): Int
}
