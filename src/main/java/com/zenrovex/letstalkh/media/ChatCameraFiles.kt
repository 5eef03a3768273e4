/*
 * Creates uniquely named temporary photo or video files in a cache subdirectory and exposes them
 * as content URIs through the app's FileProvider.
 */
package com.zenrovex.letstalkh.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ChatCameraFiles {
    fun create(context: Context, video: Boolean): File {
        val directory = File(context.cacheDir, "chat_camera").apply {
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // lets later calls reuse it.
            check(mkdirs() || isDirectory)
        }
        return File.createTempFile(
            if (video) "video_" else "photo_",
            if (video) ".mp4" else ".jpg",
            directory,
        )
    }

    fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
}
