package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

/**
 * Crops [displayBitmap] to the region currently defined by [cropRect] (in canvas pixel
 * space) and writes the result to a temporary file, returning a [Uri] to it.
 *
 * When [profilePhoto] is true, the crop is forced to a perfect square anchored at the top-left
 * of the user's selection and stored in `filesDir/profile_photos/`. When false, non-square
 * aspect is allowed and the file is stored in `cacheDir`. Both are written as JPEG at quality 95.
 *
 * Returns null when no crop region is set or cropping fails.
 * Runs the bitmap work on [Dispatchers.IO]; safe to call from a coroutine.
 */
internal suspend fun cropToUri(
    displayBitmap: Bitmap,
    profilePhoto: Boolean,
    context: Context,
    cropRect: MutableState<Rect?>,
    displayedImageBounds: MutableState<Rect?>,
): Uri? = withContext(Dispatchers.IO) {
    try {
        val rect = cropRect.value ?: return@withContext null
        val imgRect = displayedImageBounds.value ?: return@withContext null

        // Translate canvas-pixel crop rect → normalized fractions of the displayed image.
        val fracL = ((rect.left  - imgRect.left) / imgRect.width ).coerceIn(0f, 1f)
        // Clamping keeps the region inside the image. With an image left of 100 and width 800, a
        // rect at 300 with width 800 gives fracL 0.25, and fracW is cut to 0.75.
        val fracT = ((rect.top   - imgRect.top)  / imgRect.height).coerceIn(0f, 1f)
        val fracW = (rect.width  / imgRect.width ).coerceIn(0f, 1f - fracL)
        val fracH = (rect.height / imgRect.height).coerceIn(0f, 1f - fracT)

        val left   = (fracL * displayBitmap.width ).toInt().coerceIn(0, displayBitmap.width  - 1)
        val top    = (fracT * displayBitmap.height).toInt().coerceIn(0, displayBitmap.height - 1)
        // Bitmap.createBitmap needs a positive size, so each side is at least 1 px and ends within
        // the bitmap.
        val bmpW   = (fracW * displayBitmap.width ).toInt().coerceIn(1, displayBitmap.width  - left)
        val bmpH   = (fracH * displayBitmap.height).toInt().coerceIn(1, displayBitmap.height - top)
        // Force square for profile photos using the smaller dimension anchored at (left, top).
        val side = minOf(bmpW, bmpH)
        // The square takes the smaller side from (left, top), so it never reaches past the bounds
        // clamped above.
        val cropW = if (profilePhoto) side else bmpW
        val cropH = if (profilePhoto) side else bmpH

        val cropped = Bitmap.createBitmap(displayBitmap, left, top, cropW, cropH)
        val outDir = if (profilePhoto) {
            // Profile photos go to filesDir, which the system does not clear; cacheDir files may
            // be removed.
            File(context.filesDir, "profile_photos").also { it.mkdirs() }
        } else {
            context.cacheDir
        }
        val tmp = File.createTempFile("reframed_", ".jpg", outDir)
        try {
            try {
                FileOutputStream(tmp).use { out ->
                    check(cropped.compress(Bitmap.CompressFormat.JPEG, 95, out))
                }
                Uri.fromFile(tmp)
            } catch (e: Exception) {
                // A failed compress (check throws) would leave a partial file, so it is deleted
                // before rethrowing.
                tmp.delete()
                throw e
            }
        } finally {
            // A crop covering the whole bitmap can return displayBitmap itself, which belongs to
            // the caller.
            if (cropped !== displayBitmap) cropped.recycle()
        }
    } catch (e: CancellationException) {
        // Rethrown so the generic catch below does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) { e.printStackTrace(); null }
}
