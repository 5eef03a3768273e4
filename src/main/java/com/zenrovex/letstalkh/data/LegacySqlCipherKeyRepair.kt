/*
 * Re-keys an SQLCipher database file to a new 32-byte key using a snapshot directory beside it.
 * repair copies the file and its sidecars into the directory twice, re-keys one copy and checks
 * it. It then writes and syncs a ready marker and renames that copy over the original. A leftover
 * directory blocks repair until recoverInterrupted runs, which restores the snapshot if the marker
 * exists and the database does not open with the new key. Every open passes an error handler that
 * does nothing.
 */
package com.zenrovex.letstalkh.data

import android.database.sqlite.SQLiteException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase

internal object LegacySqlCipherKeyRepair {
    private val suffixes = listOf("", "-wal", "-shm", "-journal")
    private val preserveFiles = DatabaseErrorHandler { }

    fun repair(path: File, password: ByteArray): Boolean {
        // Returns false without touching anything for a missing file, a key that is not exactly 32
        // bytes, or a key of all zero bytes.
        if (!path.isFile || password.size != 32 || password.all { it == 0.toByte() }) return false
        val currentPassword = ByteArray(32)
        val workDir = workDirectory(path)
        // A leftover work directory may belong to a commit that was cut short, so
        // recoverInterrupted must resolve it before a new snapshot replaces it.
        if (workDir.exists()) error("Pending database key upgrade must be recovered first")
        if (!workDir.mkdir()) error("Cannot create private database recovery directory")
        var committed = false
        try {
            // The original.db files are the rollback snapshot used by restore, and the next.db
            // files are the working copy that gets re-keyed.
            suffixes.forEach { suffix ->
                val source = File(path.path + suffix).takeIf(File::exists) ?: return@forEach
                copySynced(source, File(workDir, "original.db$suffix"))
                copySynced(source, File(workDir, "next.db$suffix"))
            }
            val next = File(workDir, "next.db")
            // If the copy fails to open or verify here, the finally block deletes the work
            // directory and the live database is left unchanged.
            if (!readable(next, currentPassword)) return false

            // changePassword gets a copy that is wiped afterwards, so the caller's array still
            // holds the key for the reopen below.
            val targetPassword = password.copyOf()
            try {
                // Switching to DELETE journal mode before re-keying folds any WAL content into
                // next.db, so the single renamed file carries all the data.
                open(next, currentPassword, false).use { db ->
                    db.rawQuery("PRAGMA journal_mode = DELETE", emptyArray()).use { cursor ->
                        check(cursor.moveToFirst() && cursor.getString(0).equals("delete", true))
                    }
                    verify(db)
                    db.changePassword(targetPassword)
                }
            } finally {
                targetPassword.fill(0)
            }
            open(next, password, true).use(::verify)
            // The marker is written only after the re-keyed copy verifies with the new key, and
            // recoverInterrupted reads it to decide whether a restore may be due.
            FileOutputStream(File(workDir, "ready")).use { output ->
                output.write(1)
                output.fd.sync()
            }
            syncDirectory(workDir)
            syncDirectory(requireNotNull(path.parentFile))
            try {
                // From here on the recovery snapshot must survive a failure.
                committed = true
                // Old sidecars are removed before the rename so that a stale WAL or journal is not
                // applied to the re-keyed file.
                suffixes.drop(1).forEach { suffix ->
                    val sidecar = File(path.path + suffix)
                    if (sidecar.exists() && !sidecar.delete()) error("Cannot detach old database journal")
                }
                Os.rename(next.path, path.path)
                syncDirectory(requireNotNull(path.parentFile))
                open(path, password, true).use(::verify)
            } catch (error: Throwable) {
                restore(path, workDir)
                throw error
            }
            clean(workDir)
            return true
        } finally {
            currentPassword.fill(0)
            // Once committed is true, a failure keeps the snapshot so that recoverInterrupted can
            // decide later.
            if (!committed && workDir.exists()) clean(workDir)
        }
    }

    fun recoverInterrupted(path: File, password: ByteArray) {
        val workDir = workDirectory(path)
        if (!workDir.exists()) return
        // Without the marker the original was never replaced, so only the leftovers are removed.
        if (File(workDir, "ready").exists() && !readable(path, password)) restore(path, workDir)
        clean(workDir)
    }

    private fun restore(path: File, workDir: File) {
        check(File(workDir, "original.db").isFile) { "Missing database recovery snapshot" }
        suffixes.drop(1).forEach { suffix ->
            val sidecar = File(path.path + suffix)
            if (sidecar.exists() && !sidecar.delete()) error("Cannot restore database journal")
        }
        // Sidecars go back before the main file, and each is staged in the work directory and then
        // renamed, so a target never shows a partial copy.
        val restoredSuffixes = suffixes.drop(1) + ""
        restoredSuffixes.forEach { suffix ->
            val source = File(workDir, "original.db$suffix")
            if (!source.exists()) return@forEach
            val staged = File(workDir, "restore${suffix.ifEmpty { ".db" }}")
            copySynced(source, staged)
            Os.rename(staged.path, path.path + suffix)
        }
        syncDirectory(requireNotNull(path.parentFile))
    }

    /**
     * Only SQLiteException counts as unreadable, while failures from check or verify reach the
     * caller.
     */
    private fun readable(path: File, password: ByteArray): Boolean = try {
        open(path, password, true).use { db ->
            db.rawQuery("SELECT count(*) FROM sqlite_master", emptyArray()).use { cursor ->
                check(cursor.moveToFirst())
            }
            verify(db)
        }
        true
    } catch (_: SQLiteException) {
        false
    }

    private fun open(path: File, password: ByteArray, readOnly: Boolean): SQLiteDatabase =
        SQLiteDatabase.openDatabase(
            path.path,
            password,
            null,
            SQLiteDatabase.NO_LOCALIZED_COLLATORS or if (readOnly) SQLiteDatabase.OPEN_READONLY else 0,
            preserveFiles,
            null,
        )

    private fun verify(db: SQLiteDatabase) {
        db.rawQuery("PRAGMA cipher_integrity_check", emptyArray()).use { cursor ->
            if (cursor.moveToFirst()) error("Encrypted database page validation failed")
        }
        db.rawQuery("PRAGMA quick_check", emptyArray()).use { cursor ->
            check(cursor.moveToFirst() && cursor.getString(0) == "ok") { "Database integrity validation failed" }
        }
    }

    private fun workDirectory(path: File) = File(path.parentFile, ".${path.name}.key-upgrade")

    private fun copySynced(source: File, destination: File) {
        source.inputStream().use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
                output.fd.sync()
            }
        }
    }

    private fun syncDirectory(directory: File) {
        // Syncing the directory itself makes the new entries and renames durable.
        val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private fun clean(directory: File) {
        // Sorting puts the ready marker last, so if a deletion fails the marker survives and
        // recovery still treats the snapshot as committed.
        directory.listFiles().orEmpty().sortedBy { it.name == "ready" }.forEach { file ->
            if (!file.isFile || !file.delete()) error("Cannot clear database recovery file")
        }
        if (!directory.delete()) error("Cannot clear database recovery directory")
    }
}
