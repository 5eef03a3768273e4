/*
 * Draws one bitmap centered on black in a secure SurfaceView. It scales the bitmap either to fill
 * the view, cropping edges, or to fit inside it. show stores the bitmap and mode and redraws.
 * Surface creation and resizing redraw the stored state, so a bitmap set before the surface exists
 * appears once it does.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import kotlin.math.max
import kotlin.math.min

// SurfaceView with a secure surface, so the drawn bitmap is kept out of screenshots
// and screen recordings.
class SecureBitmapSurface(
    context: Context
) : SurfaceView(context), SurfaceHolder.Callback {
    private var image: Bitmap? = null
    private var crop = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        setSecure(true)
        holder.addCallback(this)
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    fun show(bitmap: Bitmap?, centerCrop: Boolean) {
        image = bitmap
        crop = centerCrop
        drawImage()
    }

    private fun drawImage() {
        // With no valid surface or size yet, nothing is drawn. The surface callbacks repeat the
        // draw later.
        if (!holder.surface.isValid || width <= 0 || height <= 0) return
        // A throwing or null lockCanvas skips this frame.
        val canvas: Canvas = runCatching { holder.lockCanvas() }.getOrNull() ?: return
        try {
            canvas.drawColor(Color.BLACK)
            // Returning here still posts the black canvas through finally, so a null or recycled
            // bitmap leaves the surface black.
            val source = image?.takeUnless { it.isRecycled } ?: return
            // For a 1000x500 view and a 500x500 image, crop takes max(2, 1) = 2 and draws
            // 1000x1000 starting at y -250. Fit takes 1 and draws 500x500 starting at x 250.
            val scale = if (crop) {
                max(width.toFloat() / source.width, height.toFloat() / source.height)
            } else {
                min(width.toFloat() / source.width, height.toFloat() / source.height)
            }
            val drawWidth = source.width * scale
            val drawHeight = source.height * scale
            val destination = RectF(
                (width - drawWidth) / 2f,
                (height - drawHeight) / 2f,
                (width + drawWidth) / 2f,
                (height + drawHeight) / 2f
            )
            // A null source rect draws the whole bitmap into the destination.
            canvas.drawBitmap(source, null, destination, paint)
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) = drawImage()

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) = drawImage()

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
