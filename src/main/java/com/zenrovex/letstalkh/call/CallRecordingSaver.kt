/*
 * Copies a finished call recording into the shared MediaStore so gallery and audio apps can see
 * it, and returns the Uri of the new entry, or null on failure. saveCallRecording chooses the
 * collection, folder and file names. Video calls get one entry in Movies. Voice calls get an audio
 * entry plus a best-effort second entry in the Video collection. Each entry is written by
 * insertRecording, which inserts a row, streams the file into it and then publishes it. After a
 * save, a media scan and an optional toast run.
 */
package com.zenrovex.letstalkh.call

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CallRecordingSaver {

    private const val TAG = "CallRecordingSaver"

    /**
     * Saves the recording file to the device's MediaStore.
     * @param context Application or Activity context.
     * @param sourceFile The recording file to copy.
     * @param isVideo Determines whether it should be categorized as video or audio in gallery/audio library.
     * @param showToast Whether to show a Toast message on success (default: true).
     */
    fun saveCallRecording(context: Context, sourceFile: File, isVideo: Boolean, showToast: Boolean = true): Uri? {
        // An empty or missing file creates no MediaStore row, and no scan or toast runs.
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            Log.w(TAG, "Source recording file is empty or does not exist: ${sourceFile.absolutePath}")
            return null
        }

        // One timestamp is shared by every name built in this call, so the audio and video copies
        // of a voice call carry the same suffix. It has second resolution only.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val contentResolver = context.contentResolver

        return if (isVideo) {
            try {
                // Save video calls to Gallery
                val displayName = "LetsTalkh_VideoCall_$timeStamp.mp4"
                insertRecording(
                    resolver = contentResolver,
                    sourceFile = sourceFile,
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    displayName = displayName,
                    mimeType = "video/mp4",
                    relativeDir = Environment.DIRECTORY_MOVIES
                )?.also {
                    Log.i(TAG, "Video call recording saved to Gallery MediaStore: $it")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save call recording to MediaStore", e)
                // Returning from inside the branch leaves the whole function, so the scan and
                // toast in the also block below are skipped.
                return null
            }
        } else {
            try {
                // Save voice calls to Audio Library (Recordings or Music)
                val m4aName = "LetsTalkh_VoiceCall_$timeStamp.m4a"
                // DIRECTORY_RECORDINGS exists only from API 31 (S); older devices file voice calls
                // under Music.
                val audioDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Environment.DIRECTORY_RECORDINGS
                } else {
                    Environment.DIRECTORY_MUSIC
                }
                val uri = insertRecording(
                    resolver = contentResolver,
                    sourceFile = sourceFile,
                    collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    displayName = m4aName,
                    mimeType = "audio/mp4",
                    relativeDir = audioDir
                )
                if (uri != null) {
                    Log.i(TAG, "Voice call recording saved to Audio MediaStore: $uri")
                }

                // Also save a copy to the Video collection so it shows up in the Gallery
                try {
                    val mp4Name = "LetsTalkh_VoiceCall_$timeStamp.mp4"
                    val videoUri = insertRecording(
                        resolver = contentResolver,
                        sourceFile = sourceFile,
                        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        displayName = mp4Name,
                        mimeType = "video/mp4",
                        relativeDir = Environment.DIRECTORY_MOVIES,
                        includeDateModified = false
                    )
                    if (videoUri != null) {
                        Log.i(TAG, "Voice call recording also saved to Video/Gallery MediaStore: $videoUri")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Secondary gallery copy for voice call failed", e)
                }

                // For voice calls the caller gets the audio entry's Uri, never the gallery copy's.
                uri
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save call recording to MediaStore", e)
                return null
            }
        }.also {
            try {
                // Trigger a scan to make it visible in gallery apps immediately
                try {
                    // Scans every file currently in the public Movies/LetsTalkh folder, not only
                    // the one just saved, and finds nothing to scan if that folder is absent.
                    val scanDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LetsTalkh")
                    if (scanDir.exists()) {
                        val files = scanDir.listFiles()
                        if (!files.isNullOrEmpty()) {
                            MediaScannerConnection.scanFile(context, files.map { it.absolutePath }.toTypedArray(), null, null)
                        }
                    }
                } catch (e: Exception) {
                    // Scan failures are not fatal
                }

                // A toast appears only when an entry was created. It is posted to the main looper,
                // so it shows even when this method runs on a background thread.
                if (showToast && it != null) {
                    // Display toast message
                    Handler(Looper.getMainLooper()).post {
                        val type = if (isVideo) "Video" else "Voice"
                        Toast.makeText(context, "$type call recording saved to Gallery", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save call recording to MediaStore", e)
            }
        }
    }

    /**
     * Three steps keep a partial file from being visible. First a row is inserted, marked pending
     * on API 29+. Then the source bytes are copied into it. Last, the pending flag is cleared.
     * Failures are thrown to the caller's catch, except that a failed insert returns null.
     */
    private fun insertRecording(
        resolver: ContentResolver,
        sourceFile: File,
        collection: Uri,
        displayName: String,
        mimeType: String,
        relativeDir: String,
        includeDateModified: Boolean = true
    ): Uri? {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.TITLE, displayName)
            // Milliseconds are divided by 1000 because these columns hold whole seconds.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            if (includeDateModified) {
                put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Every entry lands in a LetsTalkh subfolder of the chosen directory, for example
                // Movies/LetsTalkh.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativeDir/LetsTalkh")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val uri = resolver.insert(collection, contentValues) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { outputStream ->
                sourceFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            // The row is removed on a failed copy so no empty or truncated entry is left behind.
            // The rethrow lets saveCallRecording log the error and return null.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing the values matters here; otherwise the update would rewrite every column
            // set above along with IS_PENDING.
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        }

        return uri
    }
}
