package com.zenrovex.letstalkh.data.status

import java.io.File

internal suspend fun StatusRepository.cleanUpUnpublishedFiles(
    files: List<File>,
    entities: List<StatusEntity>
) {
    // Files are removed only when none of the statuses made it into the database
    runCatching {
        // A failed lookup keeps every file. With no entities, all() is true, so every file is
        // deleted.
        entities.all { statusDao.getStatusById(it.id) == null }
    }.onSuccess { shouldDelete ->
        if (shouldDelete) {
            files.forEach { it.delete() }
        }
    }
}
