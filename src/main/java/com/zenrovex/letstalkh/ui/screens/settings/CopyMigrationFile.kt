/*
 * Copies a migration file from a content Uri into a local file in 64 KB chunks. It checks for
 * coroutine cancellation before each read and fails once more than 10 GB has been read.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.net.Uri

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun MigrationImportViewModel.copyMigrationFile(source: Uri, file: File) {
    val input = context.contentResolver.openInputStream(source)
        ?: error("Could not open the migration file.")
    input.use { stream ->
        FileOutputStream(file).buffered().use { output ->
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = stream.read(buffer)
                if (read < 0) break
                copied += read
                // The limit is checked before the write, so the chunk that crosses 10 GB is never
                // written.
                require(copied <= 10L * 1024L * 1024L * 1024L) {
                    "The migration file exceeds the 10 GB limit."
                }
                output.write(buffer, 0, read)
            }
        }
    }
}
