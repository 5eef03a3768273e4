/*
 * Room DAO for per-group settings rows, looked up by groupId, with one-shot and observable reads.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupSettingsDao {
    /**
     * REPLACE overwrites a conflicting row, so this also works as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSettings(settings: GroupSettingsEntity)

    @Query("SELECT * FROM group_settings WHERE groupId = :groupId")
    suspend fun getSettings(groupId: String): GroupSettingsEntity?

    @Query("SELECT * FROM group_settings WHERE groupId = :groupId")
    fun getSettingsFlow(groupId: String): Flow<GroupSettingsEntity?>

    @Update
    suspend fun updateSettings(settings: GroupSettingsEntity)

    @Query("DELETE FROM group_settings WHERE groupId = :groupId")
    suspend fun deleteSettings(groupId: String)
}
