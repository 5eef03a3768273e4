/*
 * Exports a call recording to a file and opens the system share chooser for it, or logs the error
 * and shows a toast if any step throws. The export runs on the IO dispatcher, and the URI and
 * intent are then built back on the caller's dispatcher.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareCallRecording(
    context: Context,
    recording: CallRecordingItem
) {
    try {
        val file = withContext(Dispatchers.IO) {
            exportRecording(context, recording)
        }

        // The authority has to match a FileProvider registered as packageName.fileprovider, or
        // getUriForFile throws and the catch below handles it.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // Only the m4a extension maps to audio/mp4; any other extension is shared as
            // video/mp4.
            type = if (file.extension == "m4a") {
                "audio/mp4"
            } else {
                "video/mp4"
            }

            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting the URI as ClipData along with the read flag grants the receiving app
            // temporary read access to it.
            clipData = ClipData.newRawUri("Call recording", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(
            Intent.createChooser(shareIntent, "Share Call Recording")
        )

    } catch (e: Exception) {
        Log.e("CallDetailScreen", "Could not export recording", e)
        Toast.makeText(
            context,
            "Recording could not be shared",
            Toast.LENGTH_LONG
        ).show()
    }
}
