/*
 * Declares the status store's operations. The Flow-returning queries let callers observe recent
 * statuses, the user's own statuses or a single status as they change. The suspend functions
 * perform one-shot reads, inserts, field updates and deletions. Media, overlay, engagement and
 * publication data pass through as plain strings, and the expiry-related calls take a numeric
 * cutoff supplied by the caller.
 */
package com.zenrovex.letstalkh.data.status

import kotlinx.coroutines.flow.Flow

interface StatusDao {

    fun getRecentStatusesFlow(): Flow<List<StatusEntity>>

    fun getMyStatusesFlow(): Flow<List<StatusEntity>>

    fun observeStatus(statusId: String): Flow<StatusEntity?>

    suspend fun getMyStatuses(): List<StatusEntity>

    suspend fun getStatusById(statusId: String): StatusEntity?

    suspend fun getStatusesForUser(userId: String): List<StatusEntity>

    suspend fun insertStatus(status: StatusEntity)

    suspend fun insertAll(statuses: List<StatusEntity>)

    suspend fun cacheMedia(statusId: String, owner: String, source: String, value: String): Int

    suspend fun cacheOverlay(statusId: String, owner: String, source: String, value: String): Int

    suspend fun updateEngagement(statusId: String, value: String)

    suspend fun savePublication(id: String, json: String, peers: String)

    suspend fun pendingEncryptedMedia(cutoff: Long): List<StatusEntity>

    suspend fun getLatestOwnTimestamp(latestAllowed: Long): Long?

    suspend fun markAsSeen(id: String)

    suspend fun deleteStatus(id: String)

    suspend fun deleteExpiredStatuses(threshold: Long)

    suspend fun getExpiredMediaPaths(threshold: Long): List<String>

    suspend fun clearMyStatuses()

    suspend fun deleteDemoStatuses()
}
