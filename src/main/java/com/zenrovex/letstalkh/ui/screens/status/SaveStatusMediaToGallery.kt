/*
 * Saves one edited status item to the device gallery. It raises the processing flag, turns the
 * item into a finished file with prepareItem, parses the returned uri string and hands it with the
 * item type to saveMediaToGallery. A short toast reports success, a long toast reports any error,
 * and the flag is cleared in every case.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

import java.util.concurrent.CancellationException

/**
 * Prepares [activeItem], then saves the result to the device gallery and
 * reports the outcome with a toast.
 */
internal suspend fun saveStatusMediaToGallery(
    activeItem: StatusMediaEdit,
    context: Context,
    isProcessingVideo: MutableState<Boolean>,
    forChat: Boolean,
    pixelsPerSp: Float,
    density: Density,
    isHdQuality: MutableState<Boolean>,
) {
    isProcessingVideo.value = true
    try {
        // The last argument is fixed to true here, whereas uploadStatusMedia passes forChat in
        // that slot.
        val item = prepareItem(forChat, context, pixelsPerSp, density, isHdQuality, activeItem, true)
        val uri = Uri.parse(item.uri)
        saveMediaToGallery(context, uri, item.type)
        Toast.makeText(context, "Saved to device gallery", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic catch below does not swallow it and show it as
        // an error toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Could not save media.", Toast.LENGTH_LONG).show()
    } finally {
        isProcessingVideo.value = false
    }
}
