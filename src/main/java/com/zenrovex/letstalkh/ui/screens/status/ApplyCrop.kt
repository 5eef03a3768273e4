package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/**
 * Crops the bitmap while [isApplying] is set, then hands the result to [onApply]
 * or shows an error toast.
 */
internal suspend fun applyCrop(
    displayBitmap: Bitmap,
    profilePhoto: Boolean,
    context: Context,
    cropRect: MutableState<Rect?>,
    displayedImageBounds: MutableState<Rect?>,
    isApplying: MutableState<Boolean>,
    onApply: (Uri) -> Unit,
) {
    // Set before the suspend call so the UI can show progress while the crop runs on IO.
    isApplying.value = true
    val uri = cropToUri(displayBitmap, profilePhoto, context, cropRect, displayedImageBounds)
    // Cleared before the callback, so the flag is down whether onApply runs or the toast shows.
    isApplying.value = false
    if (uri != null) onApply(uri) else Toast.makeText(context, "Error cropping image", Toast.LENGTH_SHORT).show()
}
