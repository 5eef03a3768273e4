/*
 * Decodes one scaled preview frame from a video URI, with at most two decoders at once, and
 * returns null if decoding fails.
 */
package com.zenrovex.letstalkh.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object VideoThumbnailLoader {
    // Limits how many native decoders run at the same time.
    private val decoders = Semaphore(2)

    suspend fun load(
        context: Context,
        uri: Uri,
    ): Bitmap? = decoders.withPermit {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Takes the sync frame nearest 1,000,000 microseconds (one second), scaled to fit
            // within 480x320.
            retriever.getScaledFrameAtTime(
                1_000_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                480,
                320,
            )
        } catch (error: Exception) {
            Log.w("VideoThumbnail", "Cannot decode video preview", error)
            null
        } finally {
            // Errors from release are ignored so they cannot replace the frame or the null.
            runCatching { retriever.release() }
        }
    }
}
