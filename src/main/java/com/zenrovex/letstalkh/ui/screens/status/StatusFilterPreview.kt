/*
 * Produces small thumbnails for the filter picker and draws them. loadStatusFilterPreview does its
 * work on the IO dispatcher. For "VIDEO" it takes a frame near the start through
 * MediaMetadataRetriever and shrinks it so its longest edge is at most 256. For any other type it
 * decodes the Uri through Coil at size 256 into a software bitmap. It returns null on failure, and
 * StatusFilterPreview then shows a placeholder icon instead of the filtered, cropped image.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadStatusFilterPreview(
    context: Context,
    uri: Uri,
    type: String,
): Bitmap? =
    withContext(Dispatchers.IO) {
        // Only the exact string "VIDEO" takes this branch; every other type is decoded as an
        // image.
        if (type == "VIDEO") {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                val frame: Bitmap? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // On API 27 and above, the retriever takes the sync frame closest to time
                        // 0 and scales it to fit within 256×256.
                        mmr.getScaledFrameAtTime(
                            0L,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            256,
                            256,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        mmr.getFrameAtTime(0L)
                    }
                if (frame != null) {
                    // Keep the longest edge at most 256; the frame from
                    // getFrameAtTime on older devices is not scaled.
                    val maxEdge = 256
                    val edge = maxOf(frame.width, frame.height)
                    // Example: a 1920×1080 frame gives scale 256/1920 ≈ 0.133, so the new size is
                    // 256×144. A 200×100 frame gives scale 1 and is returned unchanged.
                    val scale = minOf(1f, maxEdge.toFloat() / edge)
                    if (scale < 1f) {
                        val nw = (frame.width * scale).toInt().coerceAtLeast(1)
                        val nh = (frame.height * scale).toInt().coerceAtLeast(1)
                        // The full-size frame is recycled once the scaled copy exists, so only the
                        // copy is kept.
                        Bitmap.createScaledBitmap(frame, nw, nh, true).also { scaled ->
                            frame.recycle()
                        }
                    } else {
                        frame
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any retriever failure, such as an unreadable source, yields null. The finally
                // block releases the retriever on every path.
                null
            } finally {
                mmr.release()
            }
        } else {
            try {
                val loader = Coil.imageLoader(context)
                val request =
                    ImageRequest.Builder(context)
                        .data(uri)
                        .size(256)
                        // Software bitmaps, so the drawable can be converted with toBitmap().
                        .allowHardware(false)
                        .build()
                // A failed request returns an error result rather than throwing, so the as? cast
                // turns it into null.
                val result = loader.execute(request)
                (result as? SuccessResult)?.drawable?.toBitmap()
            } catch (e: CancellationException) {
                // Cancellation is passed on so the caller's coroutine stops instead of getting a
                // null preview.
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }

/**
 * Shows a dark-gray box filled by the preview bitmap cropped to the box. The filter's colour
 * matrix tints the bitmap, so one bitmap can serve every filter.
 */
@Composable
fun StatusFilterPreview(
    bitmap: Bitmap?,
    filter: MediaFilter,
    modifier: Modifier,
) {
    Box(
        modifier = modifier.background(Color.DarkGray),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "${filter.title} photo preview",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                colorFilter =
                    filter.matrix?.let { ColorFilter.colorMatrix(it) },
            )
        } else {
            // Shown while the bitmap is null, which covers both loading and a failed load.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "Photo preview loading",
                tint = Color.White,
            )
        }
    }
}
