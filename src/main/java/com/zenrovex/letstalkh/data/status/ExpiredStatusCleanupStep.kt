/*
 * Deletes expired and demo statuses, returning the expired media paths, which must be read first
 * because the delete removes those rows.
 */
package com.zenrovex.letstalkh.data.status

internal class ExpiredStatusCleanupStep(
    private val repository: StatusRepository,
    private val threshold: Long,
) {
    suspend fun run(): List<String> {
        val paths = repository.statusDao.getExpiredMediaPaths(threshold)
        repository.statusDao.deleteExpiredStatuses(threshold)
        repository.statusDao.deleteDemoStatuses()
        return paths
    }
}
