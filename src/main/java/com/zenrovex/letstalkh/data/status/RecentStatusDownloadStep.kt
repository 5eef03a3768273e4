/*
 * Queues downloads of pending encrypted status media posted within the last day.
 */
package com.zenrovex.letstalkh.data.status

internal class RecentStatusDownloadStep(
    private val repository: StatusRepository,
) {
    suspend fun run() {
        // The cutoff is 24 × 60 × 60,000 = 86,400,000 ms, which is 24 hours before now.
        val threshold = System.currentTimeMillis() - 24 * 60 * 60_000L
        repository.statusDao.pendingEncryptedMedia(threshold).forEach(
            repository.chatRepository::queueStatusDownloads
        )
    }
}
