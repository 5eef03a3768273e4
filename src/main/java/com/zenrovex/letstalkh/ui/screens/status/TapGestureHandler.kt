/*
 * Maps taps and long presses on the capture surface to actions picked from the shared mode and
 * recording state. A long press in photo mode switches to video and starts a fresh recording; a
 * tap toggles recording in video mode, opens the GIF picker in GIF mode, and otherwise takes a
 * photo. Nothing happens while a merge is processing.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import java.io.File

// PointerInput lambda for tap/long-press handling
class TapGestureHandler(
    private val recordedSegments: SnapshotStateList<File>,
    private val startRecordingSegment: () -> Unit,
    private val isRecording: MutableState<Boolean>,
    private val isProcessingMerge: MutableState<Boolean>,
    private val activeMode: MutableState<CaptureMode>,
    private val totalPriorSegmentsSeconds: MutableIntState,
    private val recordingSeconds: MutableIntState,
    private val stopRecordingAndFinish: () -> Unit,
    private val takePhoto: () -> Unit,
    private val galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                if (!isRecording.value && !isProcessingMerge.value && activeMode.value == CaptureMode.PHOTO) {
                    // Long press in photo mode switches to video and starts recording
                    activeMode.value = CaptureMode.VIDEO
                    // Resetting the segments and both counters first makes the new recording start
                    // from zero rather than adding to earlier takes.
                    recordedSegments.clear()
                    totalPriorSegmentsSeconds.value = 0
                    recordingSeconds.value = 0
                    startRecordingSegment()
                }
            },
            onTap = {
                if (isProcessingMerge.value) return@detectTapGestures
                if (activeMode.value == CaptureMode.VIDEO) {
                    // While recording, a tap ends the session through the stop callback instead of
                    // starting another segment.
                    if (isRecording.value) {
                        stopRecordingAndFinish()
                    } else {
                        // This is the same reset as the long-press path, so each idle tap begins a
                        // new session.
                        recordedSegments.clear()
                        totalPriorSegmentsSeconds.value = 0
                        recordingSeconds.value = 0
                        startRecordingSegment()
                    }
                } else if (activeMode.value == CaptureMode.GIF) {
                    // open the gallery filtered to GIFs
                    openGallery(galleryPicker, "image/gif")
                } else {
                    // PHOTO, and any mode other than VIDEO or GIF, falls through to a photo.
                    takePhoto()
                }
            }
        )
    }
}
