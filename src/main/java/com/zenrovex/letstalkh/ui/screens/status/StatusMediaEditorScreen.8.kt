package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders a status photo with its doodle, text and sticker edits into a JPEG file.
suspend fun renderCompositedStatusBitmap(
    context: Context,
    baseImageUri: Uri,
    doodleUri: Uri?,
    textOverlays: List<TextOverlayItem>,
    stickerOverlays: List<StickerOverlayItem>,
    filter: MediaFilter,
    rotationAngle: Float,
    isHd: Boolean,
    screenWidthPx: Float,
    screenHeightPx: Float,
    pixelsPerSp: Float = context.resources.displayMetrics.scaledDensity,
    pixelsPerDp: Float = context.resources.displayMetrics.density
): Uri = withContext(Dispatchers.IO) {
    // Any failure while rendering is reported as one user-facing error, keeping the cause.
    try {
        // EXIF orientation is read from its own stream because each decode consumes its input.
        // Flipped or transposed orientations count as 0.
        val orientationRotation = context.contentResolver.openInputStream(baseImageUri)?.use { input ->
            val exif = ExifInterface(input)
            when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(baseImageUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }

        val decodeLimit = if (isHd) 2048 else 1280
        var decodeSampleSize = 1
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Sample sizes are powers of two, and the image is decoded at up to twice the limit so the
        // later scaling has detail to work with. For example, an 8000 px HD photo has 8000 > 4096,
        // so the size becomes 2 and it decodes at about 4000 px. If the bounds read fails, the
        // side is -1 and the size stays 1.
        while (largestSide / decodeSampleSize > decodeLimit * 2) decodeSampleSize *= 2

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = decodeSampleSize }
        val decoded = context.contentResolver.openInputStream(baseImageUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: throw IllegalStateException("Could not read this photo. Choose another image.")

        val orientedBitmap = if (orientationRotation != 0f) {
            Matrix().apply { postRotate(orientationRotation) }.let { matrix ->
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                    // createBitmap can return the same instance, and recycling it then would
                    // destroy the result.
                    if (it != decoded) decoded.recycle()
                }
            }
        } else {
            decoded
        }

        val maxOutputDimension = if (isHd) 1920 else 1280
        val outputScale = if (orientedBitmap.width <= maxOutputDimension && orientedBitmap.height <= maxOutputDimension) {
            1f
        } else {
            // For example, 4000x3000 in HD gives 1920/4000 = 0.48, so the output is 1920x1440.
            maxOutputDimension.toFloat() / maxOf(orientedBitmap.width, orientedBitmap.height).toFloat()
        }
        val outputWidth = (orientedBitmap.width * outputScale).toInt().coerceAtLeast(1)
        val outputHeight = (orientedBitmap.height * outputScale).toInt().coerceAtLeast(1)
        val outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputBitmap)
        val basePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        filter.matrix?.let { basePaint.colorFilter = ColorMatrixColorFilter(it.values) }

        if (rotationAngle != 0f) {
            canvas.save()
            // The output keeps its unrotated size, so rotations other than 180 can clip the
            // corners.
            canvas.rotate(rotationAngle, outputWidth / 2f, outputHeight / 2f)
        }
        canvas.drawBitmap(orientedBitmap, Rect(0, 0, orientedBitmap.width, orientedBitmap.height), RectF(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat()), basePaint)
        // Restoring here keeps the overlays from being rotated with the photo.
        if (rotationAngle != 0f) canvas.restore()
        orientedBitmap.recycle()

        drawMediaEdits(
            context = context,
            canvas = canvas,
            doodleUri = doodleUri,
            textOverlays = textOverlays,
            stickerOverlays = stickerOverlays,
            screenWidthPx = screenWidthPx,
            screenHeightPx = screenHeightPx,
            pixelsPerSp = pixelsPerSp,
            pixelsPerDp = pixelsPerDp
        )

        val statusEditsDir = File(context.cacheDir, "status_edits").apply { mkdirs() }
        val outputFile = File(statusEditsDir, "composited_status_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg")
        // A failed compress makes check throw, which is reported as the photo error.
        FileOutputStream(outputFile).use { output ->
            check(outputBitmap.compress(Bitmap.CompressFormat.JPEG, if (isHd) 95 else 85, output))
        }
        outputBitmap.recycle()
        Uri.fromFile(outputFile)
    } catch (cancellation: CancellationException) {
        // Coroutine cancellation must propagate as is, not be turned into the photo error below.
        throw cancellation
    } catch (e: Exception) {
        throw IllegalArgumentException("Could not prepare this photo. Try another image.", e)
    }
}
