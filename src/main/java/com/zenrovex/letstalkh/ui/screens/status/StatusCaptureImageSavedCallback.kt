/*
 * Handles CameraX's save result for a status photo. On success it wraps the saved file in a Uri
 * and launches work in the given scope: the NORMAL filter passes that Uri straight on, and any
 * other filter renders a filtered copy through renderCompositedStatusBitmap. The result goes to
 * onMediaCaptured tagged "IMAGE". Any failure during that step shows a long toast, and a capture
 * error shows a short toast with the exception message.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableIntState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs after CameraX has written the photo to file. The filter index is read when the shutter
 * was pressed, not when the save finishes.
 */
internal class StatusCaptureImageSavedCallback(
    private val file: File,
    private val coroutineScope: CoroutineScope,
    private val cameraFilters: List<MediaFilter>,
    private val context: Context,
    private val onMediaCaptured: (Uri, String) -> Unit,
    private val selectedFilterIndex: MutableIntState,
) : ImageCapture.OnImageSavedCallback {
    /**
     * Read once, at construction. An index outside cameraFilters throws inside the try below and
     * so ends in the failure toast.
     */
    private val capturedFilterIndex = selectedFilterIndex.intValue

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        val uri = Uri.fromFile(file)
        coroutineScope.launch {
            try {
                val outUri =
                    if (cameraFilters[capturedFilterIndex] ==
                        MediaFilter.NORMAL
                    ) {
                        uri
                    } else {
                        renderCompositedStatusBitmap(
                            context,
                            uri,
                            null,
                            emptyList(),
                            emptyList(),
                            cameraFilters[capturedFilterIndex],
                            0f,
                            true,
                            0f,
                            0f,
                        )
                    }
                // If rendering returned null, the !! throws, and the generic catch turns that into
                // the failure toast.
                onMediaCaptured(outUri!!, "IMAGE")
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the work instead of being reported as a
                // failed photo.
                throw e
            } catch (_: Exception) {
                Toast.makeText(
                    context,
                    "Could not prepare this photo. Try again.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Runs instead of onImageSaved when the capture fails, so no coroutine is launched and
     * onMediaCaptured is not called.
     */
    override fun onError(exception: ImageCaptureException) {
        Toast.makeText(
            context,
            "Capture error: " + exception.message,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
