/*
 * Turns the status editor's doodle, text and sticker edits into pixels.
 * renderCompositedOverlayBitmap sizes a bitmap to the media frame as fitted to the screen and
 * fills it with a tint. It then lets drawMediaEdits paint the edits about the canvas centre and
 * saves the bitmap as a PNG in the cache, returning the file's Uri. Overlay offsets are therefore
 * measured from the centre of the frame.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Overlay rendering helpers: composite the doodle, text and sticker overlays into a PNG
// off the main thread, draw those edits onto a canvas, and provide the tint colour for
// each video filter and a duration formatter.
internal fun MediaFilter.videoTint(): Color = when (this) {
    // The low alpha keeps each tint translucent. Filters not listed fall to Transparent, which
    // renderCompositedOverlayBitmap treats as having no tint.
    MediaFilter.VIVID -> Color(0xFFE91E63).copy(alpha = 0.15f)
    MediaFilter.WARM -> Color(0xFFFF9800).copy(alpha = 0.16f)
    MediaFilter.COOL -> Color(0xFF03A9F4).copy(alpha = 0.16f)
    MediaFilter.MONOCHROME -> Color.Black.copy(alpha = 0.38f)
    MediaFilter.SEPIA -> Color(0xFF795548).copy(alpha = 0.28f)
    MediaFilter.CINEMA -> Color(0xFF3F51B5).copy(alpha = 0.16f)
    else -> Color.Transparent
}

/**
 * Truncates to whole seconds and never rolls minutes into hours: 3,725,000 ms gives 3725 s, which
 * is "62:05". Negative input clamps to "00:00".
 */
internal fun formatDurationMs(ms: Long): String {
    val seconds = (ms / 1000L).coerceAtLeast(0L)
    val m = seconds / 60L
    val s = seconds % 60L
    return "%02d:%02d".format(Locale.US, m, s)
}

internal suspend fun renderCompositedOverlayBitmap(
    context: android.content.Context,
    doodleUri: Uri?,
    textOverlays: List<TextOverlayItem>,
    stickerOverlays: List<StickerOverlayItem>,
    screenWidthPx: Float,
    screenHeightPx: Float,
    frameAspect: Float?,
    tint: Color,
    pixelsPerSp: Float,
    pixelsPerDp: Float
): Uri? = withContext(Dispatchers.IO) {
    // With nothing to draw and no tint, no file is written and the caller gets null.
    if (doodleUri == null && textOverlays.isEmpty() && stickerOverlays.isEmpty() && tint == Color.Transparent) return@withContext null
    try {
        // Non-positive screen sizes fall back to 1080 by 1920.
        val targetWidth = screenWidthPx.takeIf { it > 0f } ?: 1080f
        val targetHeight = screenHeightPx.takeIf { it > 0f } ?: 1920f
        val safeAspect = frameAspect?.takeIf { it > 0f && it.isFinite() }
        // Fits the frame inside the screen. For example, a 1080 by 1920 screen with aspect 16/9
        // gives width min(1080, 3413) = 1080 and height 1080 / 1.778 ≈ 607.
        val previewWidth = if (safeAspect == null) targetWidth else minOf(targetWidth, targetHeight * safeAspect)
        val previewHeight = if (safeAspect == null) targetHeight else previewWidth / safeAspect
        // Caps the longest side of the overlay at 1920 px.
        val overlayScale = minOf(1f, 1920f / maxOf(previewWidth, previewHeight))
        // coerceAtLeast(1) keeps createBitmap from getting a zero dimension.
        val width = (previewWidth * overlayScale).toInt().coerceAtLeast(1)
        val height = (previewHeight * overlayScale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(bitmap)
        // The tint is filled first so the edits are drawn over it.
        canvas.drawColor(tint.toArgb())
        // Passes the full screen size rather than the fitted frame. For the 1080 by 607 canvas
        // above, the scale is max(1080/1080, 607/1920) = 1, so overlays keep screen scale and
        // anything beyond the frame is cut off.
        drawMediaEdits(context, canvas, doodleUri, textOverlays, stickerOverlays, targetWidth, targetHeight, pixelsPerSp, pixelsPerDp)
        val editsDir = File(context.cacheDir, "status_edits").apply { mkdirs() }
        // The timestamp plus a random UUID keeps repeated renders from overwriting each other.
        val output = File(editsDir, "status_overlay_${System.currentTimeMillis()}_${UUID.randomUUID()}.png")
        FileOutputStream(output).use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
        bitmap.recycle()
        Uri.fromFile(output)
    } catch (error: CancellationException) {
        // Cancellation is rethrown untouched so the coroutine still cancels instead of being
        // wrapped below.
        throw error
    } catch (error: Exception) {
        // Every other failure, including a failed compress check or an unreadable doodle, becomes
        // one IllegalArgumentException that keeps the original cause.
        throw IllegalArgumentException("Could not prepare the video or GIF overlay.", error)
    }
}

internal fun drawMediaEdits(
    context: android.content.Context,
    canvas: AndroidCanvas,
    doodleUri: Uri?,
    texts: List<TextOverlayItem>,
    stickers: List<StickerOverlayItem>,
    previewWidth: Float,
    previewHeight: Float,
    pixelsPerSp: Float,
    pixelsPerDp: Float
) {
    // Returns before save, so the canvas is left untouched.
    if (doodleUri == null && texts.isEmpty() && stickers.isEmpty()) return
    val sourceWidth = previewWidth.takeIf { it > 0f } ?: canvas.width.toFloat()
    val sourceHeight = previewHeight.takeIf { it > 0f } ?: canvas.height.toFloat()
    // The larger ratio makes the source area cover the whole canvas, cropping one axis if the
    // aspects differ.
    val scale = maxOf(canvas.width.toFloat() / sourceWidth, canvas.height.toFloat() / sourceHeight)
    canvas.save()
    // From here on, the origin is the canvas centre and units are source pixels.
    canvas.translate(canvas.width / 2f, canvas.height / 2f)
    canvas.scale(scale, scale)
    // A null stream or an undecodable image both raise IllegalStateException via error().
    doodleUri?.let { uri ->
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)?.let { bitmap ->
                val fit = minOf(
                    sourceWidth / bitmap.width.toFloat(),
                    sourceHeight / bitmap.height.toFloat()
                )
                // The smaller ratio fits the doodle inside the source area, centred. For example,
                // a 540 by 960 doodle on a 1080 by 1920 source gets fit 2.
                val drawableWidth = bitmap.width * fit
                val drawableHeight = bitmap.height * fit
                canvas.drawBitmap(
                    bitmap,
                    null,
                    RectF(
                        -drawableWidth / 2f,
                        -drawableHeight / 2f,
                        drawableWidth / 2f,
                        drawableHeight / 2f
                    ),
                    Paint(Paint.FILTER_BITMAP_FLAG)
                )
                bitmap.recycle()
            } ?: error("Could not read your drawing.")
        } ?: error("Could not read your drawing.")
    }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.argb(115, 0, 0, 0)
    }
    texts.forEach { text ->
        canvas.save()
        // Translating before rotate and scale makes each item turn and grow about its own centre.
        canvas.translate(text.offsetX, text.offsetY)
        canvas.rotate(text.rotation)
        canvas.scale(text.scale, text.scale)
        textPaint.color = text.color.toArgb()
        textPaint.textSize = text.fontSize * pixelsPerSp
        val metrics = textPaint.fontMetrics
        // The chip pads the text by 12 dp on each side and 6 dp above and below, with 8 dp
        // corners.
        val halfWidth = textPaint.measureText(text.text) / 2f + 12f * pixelsPerDp
        val halfHeight = (metrics.descent - metrics.ascent) / 2f + 6f * pixelsPerDp
        canvas.drawRoundRect(-halfWidth, -halfHeight, halfWidth, halfHeight, 8f * pixelsPerDp, 8f * pixelsPerDp, chipPaint)
        // Since ascent is negative, this baseline centres the glyphs on the origin. With ascent
        // −40 and descent 10, the baseline is 15.
        canvas.drawText(text.text, 0f, -(metrics.ascent + metrics.descent) / 2f, textPaint)
        canvas.restore()
    }
    val stickerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 44f * pixelsPerSp
    }
    // Computed once because every sticker shares the 44 sp size; emojiOrRes is drawn as text.
    val stickerBaseline = -(stickerPaint.ascent() + stickerPaint.descent()) / 2f
    stickers.forEach { sticker ->
        canvas.save()
        canvas.translate(sticker.offsetX, sticker.offsetY)
        canvas.rotate(sticker.rotation)
        canvas.scale(sticker.scale, sticker.scale)
        canvas.drawText(sticker.emojiOrRes, 0f, stickerBaseline, stickerPaint)
        canvas.restore()
    }
    // Undoes the centre translation and scale set after the save above.
    canvas.restore()
}
