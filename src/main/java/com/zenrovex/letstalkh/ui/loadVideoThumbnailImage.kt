/*
 * Fetches a thumbnail bitmap through VideoThumbnailLoader and converts it for Compose.
 */
package com.zenrovex.letstalkh.ui

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.zenrovex.letstalkh.media.VideoThumbnailLoader

internal suspend fun loadVideoThumbnailImage(context: Context, uri: Uri): ImageBitmap? {
    // A null from the loader stays null instead of failing the conversion.
    return VideoThumbnailLoader.load(context, uri)?.asImageBitmap()
}
