/*
 * Fits the bitmap centred inside the container while keeping its aspect ratio, stores that fitted
 * rectangle as the displayed image bounds, then derives the crop rect from those bounds and the
 * active aspect ratio. Nothing changes when no bitmap is given.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/**
 * Fits the bitmap centered into the container and resets the crop rect
 * to the active aspect ratio within those bounds.
 */
internal suspend fun initCropRect(
    displayBitmap: Bitmap?,
    containerW: Float,
    containerH: Float,
    displayedImageBounds: MutableState<Rect?>,
    activeAspectRatio: MutableState<CropAspectRatio>,
    cropRect: MutableState<Rect?>,
) {
    val bmp = displayBitmap ?: return
    val imgRatio = bmp.width.toFloat() / bmp.height.toFloat()
    val canvasRatio = containerW / containerH

    // A wider image fills the width and is centred vertically. For example, 400x200 in 300x300
    // gives Rect(0, 75, 300, 225).
    val baseBounds = if (imgRatio > canvasRatio) {
        val dW = containerW
        val dH = dW / imgRatio
        val y = (containerH - dH) / 2f
        Rect(0f, y, dW, y + dH)
    } else {
        val dH = containerH
        val dW = dH * imgRatio
        val x = (containerW - dW) / 2f
        Rect(x, 0f, x + dW, dH)
    }
    displayedImageBounds.value = baseBounds
    cropRect.value = computeCropRectForAspect(baseBounds, activeAspectRatio.value.ratio)
}
