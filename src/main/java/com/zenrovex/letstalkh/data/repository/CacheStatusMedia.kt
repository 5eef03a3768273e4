/*
 * Stores a local file path for a status's overlay or main media, and returns true only when the
 * update touched at least one row.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.status.StatusDao
import com.zenrovex.letstalkh.data.status.StatusEntity
import java.io.File

internal suspend fun cacheStatusMedia(
    overlay: Boolean,
    statusDao: StatusDao,
    status: StatusEntity,
    source: String,
    destination: File
): Boolean {
    return try {
        val updated = if (overlay) {
            statusDao.cacheOverlay(status.id, status.userId, source, destination.absolutePath)
        } else {
            statusDao.cacheMedia(status.id, status.userId, source, destination.absolutePath)
        }
        updated > 0
    } catch (error: Exception) {
        // A failed update deletes the destination file before the error is rethrown.
        destination.delete()
        throw error
    }
}
