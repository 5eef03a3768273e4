/*
 * Keeps call recordings encrypted in app-private storage and hands out temporary decrypted copies.
 * save encrypts a draft into a staging folder, renames it into recordings and then deletes the
 * draft. open reads only files directly inside recordings, decrypting those ending in ltrec.
 * export decrypts through open into a cache file, and cleanupTemporaryFiles clears drafts, exports
 * and staging leftovers.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

object EncryptedCallRecordingStore {
    /**
     * The key and scheme are rebuilt the same way on every call, so files written by save can be
     * read back by open.
     */
    private fun encryptedFile(context: Context, file: File): EncryptedFile {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedFile.Builder(context, file, key, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
    }

    fun save(context: Context, source: File, isVideo: Boolean): File {
        require(source.isFile && source.length() > 0)
        val directory = File(context.filesDir, "recordings").apply { mkdirs() }
        // Example: draft call1.m4a with isVideo true becomes recordings/call1_video.ltrec, and
        // that suffix later picks the export extension.
        val target = File(directory, source.nameWithoutExtension + (if (isVideo) "_video.ltrec" else "_audio.ltrec"))
        // Encrypt into a staging directory first, then move into place once the write has completed.
        val pendingDirectory = File(directory, ".pending").apply { mkdirs() }
        val pendingTarget = File(pendingDirectory, target.name)
        // Any failure, including either check, deletes both target and staging copy before
        // rethrowing, so a failed rename leaves the draft in place.
        try {
            encryptedFile(context, pendingTarget).openFileOutput().use { output -> FileInputStream(source).use { it.copyTo(output) } }
            check(pendingTarget.renameTo(target)) { "Cannot finalize encrypted recording" }
            check(source.delete()) { "Cannot remove recording draft" }
            return target
        } catch (error: Exception) { target.delete(); pendingTarget.delete(); throw error }
    }

    fun cleanupTemporaryFiles(context: Context) {
        listOf(
            File(context.cacheDir, "recording_drafts"),
            File(context.cacheDir, "recording_exports"),
            File(context.filesDir, "recordings/.pending"),
        ).forEach { directory -> directory.listFiles()?.filter { it.isFile }?.forEach { it.delete() } }
    }

    fun open(context: Context, file: File): InputStream {
        val recordingsDirectory = File(context.filesDir, "recordings").canonicalFile
        // Only direct children of recordings pass; a file in .pending or a path resolving
        // elsewhere through .. fails.
        require(file.canonicalFile.parentFile == recordingsDirectory) { "Invalid recording location" }
        return if (file.extension == "ltrec") encryptedFile(context, file).openFileInput() else FileInputStream(file)
    }

    fun export(context: Context, file: File): File {
        val directory = File(context.cacheDir, "recording_exports").apply { mkdirs() }
        // Removes exports older than ten minutes whose delayed deletion never ran.
        directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 10 * 60 * 1000L }?.forEach { it.delete() }
        // Anything not ending in _audio.ltrec gets .mp4.
        val target = File(directory, UUID.randomUUID().toString() + if (file.name.endsWith("_audio.ltrec")) ".m4a" else ".mp4")
        try {
            open(context, file).use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } }
        } catch (error: Exception) { target.delete(); throw error }
        // The decrypted export copy is removed again after ten minutes.
        Handler(Looper.getMainLooper()).postDelayed({ target.delete() }, 10 * 60 * 1000L)
        return target
    }
}
