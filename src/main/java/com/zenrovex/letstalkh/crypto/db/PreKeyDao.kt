/*
 * Declares the Room queries over local_prekeys and local_signed_prekey: a batch insert of prekeys,
 * a single signed-prekey insert, lookups by key id, unused counts and the highest id, marking a
 * prekey used, and deletes. Every method suspends, so it must be called from a coroutine.
 */
package com.zenrovex.letstalkh.crypto.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PreKeyDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPreKeys(preKeys: List<PreKeyEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSignedPreKey(signedPreKey: SignedPreKeyEntity)

    @Query("SELECT * FROM local_prekeys WHERE keyId = :keyId")
    suspend fun getPreKey(keyId: Int): PreKeyEntity?

    @Query("SELECT * FROM local_prekeys WHERE isUsed = 0 LIMIT :limit")
    suspend fun getUnusedPreKeys(limit: Int): List<PreKeyEntity>

    @Query("SELECT COUNT(*) FROM local_prekeys WHERE isUsed = 0")
    suspend fun getUnusedCount(): Int

    /**
     * COALESCE turns the NULL of an empty table into 0, so ids 1 to 100 give 100 and no rows give
     * 0.
     */
    @Query("SELECT COALESCE(MAX(keyId), 0) FROM local_prekeys")
    suspend fun getMaxKeyId(): Int

    @Query("SELECT * FROM local_signed_prekey WHERE keyId = :keyId")
    suspend fun getSignedPreKey(keyId: Int): SignedPreKeyEntity?

    @Query("SELECT * FROM local_signed_prekey ORDER BY createdAt DESC LIMIT 1")
    suspend fun getActiveSignedPreKey(): SignedPreKeyEntity?

    @Query("UPDATE local_prekeys SET isUsed = 1 WHERE keyId = :keyId")
    suspend fun markPreKeyUsed(keyId: Int)

    @Query("DELETE FROM local_prekeys WHERE isUsed = 1")
    suspend fun deleteUsedPreKeys()

    @Query("DELETE FROM local_prekeys")
    suspend fun nukeAllPreKeys()

    @Query("DELETE FROM local_signed_prekey")
    suspend fun nukeAllSignedPreKeys()
}
