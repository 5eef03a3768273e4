package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

/**
 * Decodes a bitmap from [imageUri] and corrects its orientation using EXIF metadata.
 *
 * Two-step decode:
 * 1. Bounds-only pass to read image dimensions.
 * 2. Full decode with [BitmapFactory.Options.inSampleSize] doubled as long as the longest edge
 *    divided by the next sample size stays ≥ [maxEdgePx], then rotated by the EXIF
 *    orientation if needed.
 *
 * Returns null if the image cannot be decoded or an error occurs.
 */
internal suspend fun loadOrientedBitmap(
    context: Context,
    imageUri: Uri,
    maxEdgePx: Int = 2048,
): Bitmap? {
    // Read EXIF orientation so portrait phone photos are decoded right-side-up.
    val rotationDegrees = try {
        // EXIF is read from its own stream; a null stream or any read failure means no rotation
        // instead of a failed load.
        context.contentResolver.openInputStream(imageUri)?.use { stream ->
            val exif = ExifInterface(stream)
            // Only the three plain rotations are mapped. Every other tag value, mirrored ones
            // included, gives 0.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90  -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    } catch (e: Exception) { 0f }

    // Bounds-only pass — determines sampleSize without decoding pixel buffer.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
        context.contentResolver.openInputStream(imageUri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
    } catch (e: Exception) { e.printStackTrace(); return null }

    var sampleSize = 1
    val longestEdge = maxOf(bounds.outWidth, bounds.outHeight)
    // Halve while the next step stays at or above maxEdgePx. With a 9000 px edge and 2048, the
    // size goes 2, then 4, then stops (9000/8 = 1125), so the edge decodes to about 2250. If the
    // bounds are unread (-1), the size stays 1.
    while (longestEdge / (sampleSize * 2) >= maxEdgePx) sampleSize *= 2

    val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    val decoded = try {
        context.contentResolver.openInputStream(imageUri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOptions)
        } ?: return null
    } catch (e: Exception) { e.printStackTrace(); return null }

    return try {
        if (rotationDegrees != 0f) {
            val matrix = Matrix().apply { postRotate(rotationDegrees) }
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // new bitmap was made.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { rotated ->
                if (rotated != decoded) decoded.recycle()
            }
        } else decoded
    } catch (e: Exception) { e.printStackTrace(); null }
}
