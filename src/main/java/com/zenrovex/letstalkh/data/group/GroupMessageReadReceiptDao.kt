package com.zenrovex.letstalkh.data.group

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Dao for group message read receipts.
 */
@Dao
interface GroupMessageReadReceiptDao {

    /** Insert a receipt. Ignore if duplicate. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertReceipt(receipt: GroupMessageReadReceiptEntity)

    /** How many distinct members have read this message. */
    @Query("SELECT COUNT(DISTINCT readerPin) FROM group_message_read_receipts WHERE messageId = :messageId")
    suspend fun getReadCount(messageId: String): Int

    /** Get all reader PINs for a message. */
    @Query("SELECT DISTINCT readerPin FROM group_message_read_receipts WHERE messageId = :messageId")
    suspend fun getReaderIds(messageId: String): List<String>

    /** Delete all receipts for a message. */
    @Query("DELETE FROM group_message_read_receipts WHERE messageId = :messageId")
    suspend fun deleteReceiptsForMessage(messageId: String)

    /** Delete all receipts for messages in a group. */
    @Query("DELETE FROM group_message_read_receipts WHERE groupId = :groupId")
    suspend fun deleteReceiptsForGroup(groupId: String)
}
