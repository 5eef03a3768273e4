package com.zenrovex.letstalkh.ui.screens.status

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCameraFacing(state: MutableState<Int>) = state.value

private fun writeCameraFacing(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlashMode(state: MutableIntState) = state.intValue

fun readCaptureMode(state: MutableState<CaptureMode>) = state.value

fun readElapsedSeconds(state: MutableIntState) = state.intValue

private fun readBitmap(state: MutableState<Bitmap?>) = state.value

private fun readImageCapture(state: MutableState<ImageCapture?>) = state.value

// --- Gallery picker ---

private fun onUrisPicked(onPicked: (List<Uri>) -> Unit, context: Context, uris: List<Uri>) {
    // A picked URI may not allow a persistable grant and then this call throws; each URI is tried
    // on its own so one failure does not skip the rest.
    for (uri in uris) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // An empty list, as when the picker is cancelled, never reaches the callback.
    if (uris.isNotEmpty()) onPicked.invoke(uris)
}

private fun openGallery(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, mimeType: String) {
    val mime = when (mimeType) {
        "video/*" -> ActivityResultContracts.PickVisualMedia.VideoOnly
        "image/gif" -> ActivityResultContracts.PickVisualMedia.SingleMimeType("image/gif")
        else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
    }
    launcher.launch(
        PickVisualMediaRequest.Builder()
            .setMediaType(mime)
            .setOrderedSelection(true)
            .build(),
    )
}

// --- Photo / video capture ---

private fun startRecordingSegment(
    context: Context,
    recordAudioLauncher: ManagedActivityResultLauncher<String, Boolean>,
    currentSegments: SnapshotStateList<File>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    currentFileState: MutableState<File?>,
    onCapture: (Uri, String) -> Unit,
    scope: CoroutineScope,
    isRecordingState: MutableState<Boolean>,
    totalSecondsState: MutableIntState,
    recordedSecondsState: MutableIntState,
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
    cameraFacingState: MutableState<Int>,
    isMergingState: MutableState<Boolean>,
) {
    val videoCapture = videoCaptureState.value ?: run {
        Toast.makeText(context, "Camera video recorder is initializing...", Toast.LENGTH_SHORT).show()
        return
    }

    // If audio is not granted yet, the request is launched but this segment still records, without
    // sound.
    val hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!hasAudioPermission) recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO)

    try {
        // The segment count in the name keeps files apart if two segments start in the same
        // millisecond.
        val segmentFile = File(context.cacheDir, "status_seg_${System.currentTimeMillis()}_${currentSegments.size}.mp4")
        currentFileState.value = segmentFile
        val outputOptions = FileOutputOptions.Builder(segmentFile).build()
        val baseRecording = videoCapture.output.prepareRecording(context, outputOptions)
        @Suppress("MissingPermission")
        val preparedRecording = if (hasAudioPermission) baseRecording.withAudioEnabled() else baseRecording

        val recording = preparedRecording.start(ContextCompat.getMainExecutor(context)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> isRecordingState.value = true
                is VideoRecordEvent.Status -> {
                    // Whole seconds, truncated: 7.9 s of this segment counts as 7.
                    val durationSec = (event.recordingStats.recordedDurationNanos / 1_000_000_000).toInt()
                    // totalSecondsState holds the time of the finished segments, so 12 s earlier
                    // plus 7 s now shows 19.
                    val totalDuration = totalSecondsState.intValue + durationSec
                    recordedSecondsState.intValue = totalDuration

                    // All segments together may last at most 30 seconds
                    if (totalDuration >= 30) {
                        // The flag is cleared before stopping so the Finalize event takes the
                        // final-result branch instead of flipping the lens.
                        isSegmentingState.value = false
                        try { recordingState.value?.stop() } catch (_: Exception) {}
                        recordingState.value = null
                    }
                }
                is VideoRecordEvent.Finalize -> {
                    // Only segments with a non-empty file are kept; a stop right after start may
                    // leave an empty or missing file.
                    if (segmentFile.exists() && segmentFile.length() > 0L) {
                        currentSegments.add(segmentFile)
                    }

                    if (isSegmentingState.value) {
                        // The segment ended for a camera flip: keep the elapsed time and switch the lens
                        totalSecondsState.intValue = recordedSecondsState.intValue
                        cameraFacingState.value = if (cameraFacingState.value == CameraSelector.LENS_FACING_BACK) {
                            CameraSelector.LENS_FACING_FRONT
                        } else {
                            CameraSelector.LENS_FACING_BACK
                        }
                    } else {
                        isRecordingState.value = false
                        // Every segment came out empty.
                        if (currentSegments.isEmpty()) {
                            Toast.makeText(context, "Video recording was too short", Toast.LENGTH_SHORT).show()
                        } else if (currentSegments.size == 1) {
                            val finalFile = currentSegments.first()
                            // Checked again because the file may be gone by the time Finalize
                            // runs.
                            if (finalFile.exists() && finalFile.length() > 0L) {
                                onCapture(Uri.fromFile(finalFile), "VIDEO")
                            } else {
                                Toast.makeText(context, "Failed to capture video", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // Set before the merge starts so flipCamera ignores flips while
                            // segments are joined.
                            isMergingState.value = true
                            scope.launch {
                                mergeSegments(context, currentSegments, onCapture, isMergingState)
                            }
                        }
                    }
                }
            }
        }
        // Stored only after start returns; the Status handler stops through this state, so an
        // event arriving earlier finds it null.
        recordingState.value = recording
    } catch (e: Exception) {
        Log.e("StatusCapture", "Failed to start recording segment", e)
        Toast.makeText(context, "Could not start video recording: ${e.localizedMessage ?: "Unknown error"}", Toast.LENGTH_SHORT).show()
        // A failed start leaves no recording, so both flags are reset to keep the UI from showing
        // one.
        isRecordingState.value = false
        isSegmentingState.value = false
    }
}

private fun stopSegmentedRecording(
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
) {
    // Cleared before stopping so the coming Finalize delivers or merges the segments instead of
    // switching the lens.
    isSegmentingState.value = false
    try { recordingState.value?.stop() } catch (e: Exception) {
        Log.e("StatusCapture", "Error stopping recording", e)
    }
    recordingState.value = null
}

private fun flipCamera(
    isBusyState: MutableState<Boolean>,
    isMergingState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
    cameraFacingState: MutableState<Int>,
) {
    // No flip while a photo is in progress or segments are being merged.
    if (isBusyState.value || isMergingState.value) return

    if (isRecordingState.value) {
        // Set before stopping so Finalize keeps the segment and switches the lens.
        isSegmentingState.value = true
        try { recordingState.value?.stop() } catch (e: Exception) {
            Log.e("StatusCapture", "Failed to stop recording for camera flip", e)
            // If the stop fails there is no Finalize to flip the lens, so the segment flag is
            // dropped.
            isSegmentingState.value = false
        }
        recordingState.value = null
    } else {
        // Not recording: the lens is switched at once, with no segment to close.
        cameraFacingState.value = if (cameraFacingState.value == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
    }
}

private fun takePhoto(
    context: Context,
    imageCaptureState: MutableState<ImageCapture?>,
    scope: CoroutineScope,
    pageImages: List<File>,
    onCapture: (Uri, String) -> Unit,
    currentPageIndexState: MutableIntState,
) {
    val imageCapture = imageCaptureState.value ?: run {
        Toast.makeText(context, "Camera is initializing...", Toast.LENGTH_SHORT).show()
        return
    }
    // Named by time only; two photos in the same millisecond share one file.
    val photoFile = File(context.cacheDir, "camera_status_${System.currentTimeMillis()}.jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        PhotoSavedCallback(
            photoFile = photoFile,
            scope = scope,
            pageImages = pageImages,
            context = context,
            onCapture = onCapture,
            currentPageIndexState = currentPageIndexState,
        ),
    )
}

// --- Preview & misc UI helpers ---

private fun readPreviewView(state: MutableState<PreviewView?>) = state.value

private fun readVideoCapture(state: MutableState<VideoCapture<Recorder>?>) = state.value

fun readRecording(state: MutableState<Recording?>) = state.value

fun readIsRecording(state: MutableState<Boolean>) = state.value

private fun writeIsRecording(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readRecordedSeconds(state: MutableIntState) = state.intValue

private fun readTotalSeconds(state: MutableIntState) = state.intValue

private fun readFile(state: MutableState<File?>) = state.value

private fun readIsSegmenting(state: MutableState<Boolean>) = state.value

private fun writeIsSegmenting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readIsMerging(state: MutableState<Boolean>) = state.value

fun writeIsMerging(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun ignoreBoolean(value: Boolean) = Unit

private fun readIsBusy(state: MutableState<Boolean>) = state.value

private fun writeIsBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun createPreviewView(state: MutableState<PreviewView?>, ctx: Context): PreviewView {
    val view = PreviewView(ctx).apply {
        // COMPATIBLE makes the preview draw into a TextureView, so it can be transformed like
        // other views.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    // Kept in state so other code can reach the view that was created.
    writePreviewView(state, view)
    return view
}

private fun onStopClicked(
    currentSegments: SnapshotStateList<File>,
    onNavigateBack: () -> Unit,
    isRecordingState: MutableState<Boolean>,
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
) {
    if (isRecordingState.value) {
        // Cleared first so Finalize does not switch the lens when the recording stops.
        isSegmentingState.value = false
        try { recordingState.value?.stop() } catch (_: Exception) {}
        recordingState.value = null
        isRecordingState.value = false
        // Recorded segments are dropped as the screen is left.
        currentSegments.clear()
    }
    onNavigateBack()
}

private fun toggleFlashMode(flashModeState: MutableIntState, imageCaptureState: MutableState<ImageCapture?>) {
    // Cycles OFF to ON to AUTO to OFF; any other value resets to OFF.
    flashModeState.intValue = when (flashModeState.intValue) {
        ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
        ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
        else -> ImageCapture.FLASH_MODE_OFF
    }
    // Before the capture use case exists only the state changes; it still holds the chosen mode.
    imageCaptureState.value?.flashMode = flashModeState.intValue
}

private fun invokeCallback(callback: () -> Unit) = callback.invoke()

private fun applyRotation(rotationState: State<Float>, scope: GraphicsLayerScope) {
    scope.rotationZ = rotationState.value
}

private fun onGalleryClicked(
    captureModeState: MutableState<CaptureMode>,
    pickImageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) {
    if (captureModeState.value == CaptureMode.VIDEO) openGallery(pickImageLauncher, "video/*")
    else openGallery(pickImageLauncher, "image/*")
}

private fun onGifClicked(pickImageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    openGallery(pickImageLauncher, "image/gif")
}

private fun androidx.compose.foundation.lazy.LazyListScope.addStatusItems(
    currentSegments: List<File>,
    currentPageIndexState: MutableState<*>,
    recordedSecondsState: MutableIntState,
    isPlayerPlayingState: MutableState<*>,
) {
    items(currentSegments.size) { index ->
        buildStatusItem(currentSegments, currentPageIndexState, recordedSecondsState, isPlayerPlayingState, this, index)
    }
}
