/*
 * Deletes every stored skipped message key of one group, whichever sender it belongs to.
 */
package com.zenrovex.letstalkh.crypto.group.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SkippedGroupMessageKeyDao {

    @Query("DELETE FROM skipped_group_message_keys WHERE groupId = :groupId")
    suspend fun deleteGroupKeys(groupId: String)
}
