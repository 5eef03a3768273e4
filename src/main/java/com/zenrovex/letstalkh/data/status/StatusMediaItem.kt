/*
 * Holds one status media item and sorts a picked URI into "VIDEO", "GIF" or "IMAGE".
 */
package com.zenrovex.letstalkh.data.status

import android.content.Context
import android.net.Uri

import java.util.Locale

data class StatusMediaItem(
    val uri: String,
    val type: String,
    val doodleOverlayUri: String? = null,
    val durationSeconds: Int = 5,
    val caption: String? = null,
)

fun statusMediaType(context: Context, uri: Uri): String {
    val mime = context.contentResolver.getType(uri).orEmpty().lowercase(Locale.ROOT)
    val extension =
        uri.lastPathSegment?.substringAfterLast('.', "").orEmpty().lowercase(Locale.ROOT)
    /**
     * Either the MIME type or the extension can match: "clip.MOV" with no MIME type lowercases to
     * "mov" and gives VIDEO. Anything unmatched, including a missing extension, is IMAGE.
     */
    return when {
        mime.startsWith("video/") || extension in setOf("mp4", "mov", "mkv", "3gp", "webm", "m4v") -> "VIDEO"
        mime == "image/gif" || extension == "gif" -> "GIF"
        else -> "IMAGE"
    }
}
