/*
 * Runs a full-screen CameraX capture screen for status posts: a live preview, photo capture, video
 * recording capped at 30 seconds, and gallery or GIF picking, with results handed back through
 * callbacks. All state lives in remembered Compose state. A keyed effect rebinds the camera and
 * publishes fresh ImageCapture and VideoCapture use cases, which the shutter's capture lambdas
 * then read. Flipping the lens mid-recording stops the current segment with a flag set, and the
 * rebind's finally block starts the next segment. Each Finalize event either hands over the single
 * clip or stitches several through VideoTrimmer. Below the screen sit top-level helpers that do
 * the same recording, flip, photo and picker steps on passed-in state holders, along with small
 * drawing and list-item composables.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.Futures
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.abs
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * onMediaCaptured receives a file or content Uri plus the type string "IMAGE" or "VIDEO".
 * onGallerySelected only ever receives a non-empty list. The text and voice callbacks fire when
 * their mode chip is tapped outside a recording.
 */
@OptIn(ExperimentalCamera2Interop::class)
@Composable
fun StatusCaptureScreen(
    onNavigateBack: () -> Unit,
    onMediaCaptured: (Uri, String) -> Unit,
    onGallerySelected: (List<Uri>) -> Unit,
    onOpenTextStatus: () -> Unit,
    onOpenAudioStatus: () -> Unit
) {
    // Used for the cache directory that holds captured files, for the audio permission check, and
    // for the main executor on which CameraX delivers callbacks.
    val context = LocalContext.current
    // Binding use cases to this owner lets CameraX open and close the camera as the screen's
    // lifecycle changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Core state parameters
    var lensFacing by remember { mutableStateOf(CameraSelector.LENS_FACING_BACK) }
    // Read only when the rebind builds a new ImageCapture. The flash toggle also writes it
    // straight into the current ImageCapture, so a change takes effect without a rebind.
    var flashMode by remember { mutableIntStateOf(ImageCapture.FLASH_MODE_OFF) }
    // This is a key of the rebind effect, so every mode change unbinds the camera and binds it
    // again. The mode also chooses the shutter's action and the fallback binding.
    var captureMode by remember { mutableStateOf(CaptureMode.PHOTO) }
    // Track active filter for processing loops
    var activeFilterIndex by remember { mutableIntStateOf(0) }
    
    // Active filters
    val filterList = remember {
        // The order matters, because activeFilterIndex points into this list. In this screen the
        // index is only used to highlight the chosen thumbnail.
        listOf(
            MediaFilter.NORMAL,
            MediaFilter.WARM,
            MediaFilter.COOL,
            MediaFilter.VIVID,
            MediaFilter.MONOCHROME
        )
    }
    // Main filter preview source bitmap
    var filterPreview by remember { mutableStateOf<Bitmap?>(null) }
    
    // Camera instances memory store
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }

    // Reference to provider future resolved once outside of filters. Without a CameraX
    // configuration getInstance throws at once; the failure is kept in the future, so the rebind
    // below meets it as any other binding failure and the gallery stays usable.
    val cameraProviderFuture = remember {
        try {
            ProcessCameraProvider.getInstance(context)
        } catch (failure: IllegalStateException) {
            Futures.immediateFailedFuture<ProcessCameraProvider>(failure)
        }
    }

    // Register gallery picker launcher for multiple images/videos
    val pickMultipleMedia = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(50) // Limit to selection of up to 50 media items
    ) { uris ->
        if (uris.isNotEmpty()) {
            // An empty list, as when the picker is dismissed, is dropped, so the caller only ever
            // sees a real selection.
            onGallerySelected(uris)
        }
    }

    // Stored by the AndroidView factory. Until then it is null and the rebind effect returns
    // early. As a key of both effects, its arrival starts the first bind and the first thumbnail
    // snapshot.
    var previewViewInstance by remember { mutableStateOf<PreviewView?>(null) }

    // Refresh the filter thumbnails from a downscaled frame of the live preview
    LaunchedEffect(previewViewInstance, lensFacing, imageCapture) {
        // Changing any key cancels this effect and restarts it, so the wait restarts after each
        // flip or rebind. The wait gives the preview time to render a frame, because
        // PreviewView.bitmap is null until one is shown.
        delay(1200L)
        val snapshot = previewViewInstance?.bitmap
        filterPreview = snapshot?.let { source ->
            // Longer side is scaled down to at most 256 px
            val scale = minOf(1f, 256f / maxOf(source.width, source.height))
            if (scale == 1f) {
                source
            } else {
                // coerceAtLeast(1) stops a very thin frame from rounding to zero: 4000x10 scales
                // to 256x0.64, which becomes 256x1. The full-size source is recycled once the
                // scaled copy exists. In the scale == 1 branch the source itself is kept and is
                // not recycled.
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * scale).toInt().coerceAtLeast(1),
                    (source.height * scale).toInt().coerceAtLeast(1),
                    true
                ).also { source.recycle() }
            }
        }
    }

    // Tied to this composition. The recording timer and the stitching job launched here are
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // Video Capture State
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Non-null only while a segment is running. Stop, flip and the timer cap set it to null right
    // after calling stop(), and the Finalize handler reads that null as "no segment follows".
    var activeRecording by remember { mutableStateOf<Recording?>(null) }
    // Covers the whole session across all segments. It turns true before the first segment starts
    // and false only when a Finalize ends the session.
    var isRecording by remember { mutableStateOf(false) }
    var recordingSeconds by remember { mutableIntStateOf(0) }
    // Output Uris of the segments that finished without error, in recording order. This is the
    // input to stitching.
    val recordedSegments = remember { mutableStateListOf<Uri>() }
    // A single timer shared by all segments, so the 30-second cap counts the whole session and not
    // each clip.
    var recordingTimerJob by remember { mutableStateOf<Job?>(null) }
    // Set by flipCamera while recording and cleared in the rebind's finally block just before the
    // next segment starts. While it is true, a Finalize keeps the session open.
    var isFlippingMidRecording by remember { mutableStateOf(false) }
    // Set when the screen is closed mid-recording, so the coming Finalize reports nothing
    var isRecordingCancelled by remember { mutableStateOf(false) }
    
    // Multi-segment tracker and execution flags
    var segmentCount by remember { mutableIntStateOf(0) }
    // True while segments are merged. It blocks flip, the pickers and the shutter, and shows the
    // full-screen overlay.
    var isStitching by remember { mutableStateOf(false) }

    // The result is ignored. The segment that asked for permission records without audio, and the
    // next segment checks the permission again.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    // True for the length of a rebind. It blocks further flips and changes the timer text to
    // "Flipping camera...".
    var isCameraSwitching by remember { mutableStateOf(false) }

    // Starts one segment into a new cache file and installs the Finalize handler that decides
    // whether the session goes on, ends with one clip, or ends with stitching. It returns without
    // doing anything until the rebind has published a VideoCapture.
    @SuppressLint("MissingPermission")
    val startRecordingSegment: () -> Unit = startRecordingSegment@{
        val capture = videoCapture ?: return@startRecordingSegment
        val hasAudioPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasAudioPermission) {
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        // segmentCount plus the current time keep the names of segments in one session apart.
        val segmentFile = File(context.cacheDir, "VideoStatus_Seg${segmentCount}_${System.currentTimeMillis()}.mp4")
        val pendingRecording = capture.output.prepareRecording(
            context,
            FileOutputOptions.Builder(segmentFile).build()
        )
        val withAudio = if (hasAudioPermission) {
            pendingRecording.withAudioEnabled()
        } else {
            pendingRecording
        }

        // Set before start() so the UI switches to its recording state at once, ahead of any
        // recorder event.
        isRecording = true
        // The listener runs on the main executor, so the Compose state writes below happen on the
        // main thread.
        activeRecording = withAudio.start(ContextCompat.getMainExecutor(context)) { event: VideoRecordEvent ->
            if (event is VideoRecordEvent.Finalize && !isRecordingCancelled) {
                if (!event.hasError()) {
                    // Only error-free segments are collected. A failed segment is dropped, but it
                    // can still end the session.
                    recordedSegments.add(event.outputResults.outputUri)
                    segmentCount++
                }

                // A flip or an already started next segment keeps the session going
                if (!isFlippingMidRecording && activeRecording == null) {
                    // The session ends here: the timer stops and the collected segments are taken
                    // as a snapshot, then cleared, so a new session starts empty.
                    recordingTimerJob?.cancel()
                    recordingTimerJob = null
                    isRecording = false
                    val segments = recordedSegments.toList()
                    recordedSegments.clear()
                    segmentCount = 0
                    // Two or more segments, for example one flip, are merged off the click path. A
                    // single segment goes out unchanged. If no segment succeeded, nothing is
                    // reported.
                    if (segments.size > 1) {
                        // Proceed with multi-stitching pipeline
                        coroutineScope.launch {
                            isStitching = true
                            try {
                                // A null result from stitching reports nothing. Exceptions are
                                // only logged. The finally block always lifts the overlay.
                                val finalUri = VideoTrimmer.stitchVideos(context, segments)
                                if (finalUri != null) {
                                    onMediaCaptured(finalUri, "VIDEO")
                                }
                            } catch (e: Exception) {
                                Log.e("StatusCapture", "Stitching failure: ${e.message}")
                            } finally {
                                isStitching = false
                            }
                        }
                    } else if (segments.isNotEmpty()) {
                        // Single recorded clip (no flip-stitch needed)
                        onMediaCaptured(segments[0], "VIDEO")
                    }
                }
            }
        }

        // Recording is capped at 30 seconds across all segments
        if (recordingTimerJob?.isActive != true) {
            // A timer is started only when none is running. A segment started after a flip
            // therefore keeps counting: a flip at second 12 leaves 18 seconds for the new segment.
            recordingSeconds = 0
            recordingTimerJob = coroutineScope.launch {
                while (recordingSeconds < 30) {
                    delay(1000L)
                    recordingSeconds++
                }
                // The flip flag is cleared before stopping so that this segment's Finalize ends
                // the session rather than waiting for a rebind.
                isFlippingMidRecording = false
                activeRecording?.stop()
                activeRecording = null
            }
        }
    }

    // With the flip flag false and activeRecording null, the stopped segment's Finalize ends the
    // session and cancels the timer.
    val stopRecording: () -> Unit = {
        isFlippingMidRecording = false // Do NOT trigger automatic segment pipelines
        activeRecording?.stop()
        activeRecording = null
    }

    // Ignored during a rebind or while stitching. While recording, it stops the current segment
    // with the flip flag set. The lens change then starts the rebind effect, whose finally block
    // starts the next segment.
    val flipCamera: () -> Unit = flipCamera@{
        if (isCameraSwitching || isStitching) return@flipCamera
        if (isRecording) {
            // The current segment ends here; recording resumes after the rebind
            isFlippingMidRecording = true
            activeRecording?.stop()
            activeRecording = null
        }
        // Toggles between the two lens constants. Any other value becomes front.
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            CameraSelector.LENS_FACING_BACK
        } else {
            CameraSelector.LENS_FACING_FRONT
        }
    }

    // Does nothing until the rebind has published an ImageCapture. Each shot writes a new
    // timestamped JPEG to the cache directory.
    val capturePhoto: () -> Unit = capturePhoto@{
        val capture = imageCapture ?: return@capturePhoto
        val photoFile = File(context.cacheDir, "PhotoStatus_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(photoFile).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The saved Uri can be null for file output, so the Uri of the target file is
                    // used instead.
                    onMediaCaptured(outputFileResults.savedUri ?: Uri.fromFile(photoFile), "IMAGE")
                }

                override fun onError(exception: ImageCaptureException) {
                    // Failures are only logged, and the caller gets no callback.
                    Log.e("StatusCapture", "Photo capture failed", exception)
                }
            }
        )
    }

    // Rebind when the lens direction, the preview view or the capture mode changes
    LaunchedEffect(lensFacing, previewViewInstance, captureMode) {
        // Nothing can be bound until the AndroidView factory has stored the view. Storing it
        // re-keys this effect.
        val pv = previewViewInstance ?: return@LaunchedEffect
        try {
            // Raised before the blocking wait so that flips are refused for the whole rebind,
            // including the finally block.
            isCameraSwitching = true
            // get() blocks until the provider is ready, so it runs on the IO dispatcher. A failed
            // future from the remember block throws here and lands in the outer catch.
            val provider = withContext(Dispatchers.IO) {
                cameraProviderFuture.get()
            }
            val hasBackCamera = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            val hasFrontCamera = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            
            // Selector for targeting the lens
            val cameraSelector: CameraSelector = if (lensFacing == 0) {
                // Switching to front (Selfie) camera
                if (hasFrontCamera) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    Toast.makeText(context, "Front camera not available", Toast.LENGTH_SHORT).show()
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
            } else {
                // Switching to back camera
                if (hasBackCamera) {
                    // The filter only acts when more than one back camera is reported. Example:
                    // minimum focal lengths 2.2, 4.7 and 6.0 mm first drop 2.2 (below 3 mm), then
                    // 4.7 wins as closest to 4.5. A lens with no reported value counts as 4.5 mm.
                    // A lens whose lookup throws is kept, and it ranks with distance 0, which puts
                    // it first.
                    CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .addCameraFilter { cameras ->
                            // Prefer the main lens: among lenses with a focal length of at least 3 mm,
                            // the one closest to 4.5 mm
                            if (cameras.size > 1) {
                                val mainCameras = cameras.filter { info ->
                                    try {
                                        val focalLength = Camera2CameraInfo.from(info)
                                            .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                                            ?.minOrNull() ?: 4.5f
                                        focalLength >= 3.0f
                                    } catch (e: Exception) {
                                        true
                                    }
                                }
                                if (mainCameras.isNotEmpty()) {
                                    listOfNotNull(
                                        mainCameras.minByOrNull { info ->
                                            try {
                                                val focalLength = Camera2CameraInfo.from(info)
                                                    .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                                                    ?.minOrNull() ?: 4.5f
                                                abs(focalLength - 4.5f)
                                            } catch (e: Exception) {
                                                0f
                                            }
                                        }
                                    )
                                } else {
                                    cameras
                                }
                            } else {
                                cameras
                            }
                        }
                        .build()
                } else {
                    // With no back camera, the front camera is used even when back was requested.
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
            }
            
            // A new Preview is built on every rebind and attached to the current PreviewView's
            // surface.
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(pv.surfaceProvider)
            }

            // Unbind existing sessions before dynamic binding
            provider.unbindAll()

            // Define the video capture features
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .build()
            // Published before binding, because startRecordingSegment reads it from state. That
            // includes the resume call in this effect's finally block.
            val capture = VideoCapture.withOutput(recorder)
            videoCapture = capture

            // Image Capture configuration favouring low shutter latency
            val ic = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setFlashMode(flashMode)
                .build()
            // Publishing a new ImageCapture also re-keys the thumbnail effect, which then takes a
            // fresh snapshot after the rebind.
            imageCapture = ic

            // Concurrent binding is not supported on every device; fall back to
            // binding only the use case the active mode needs.
            try {
                // Preview, photo and video are bound together, so switching modes needs no further
                // rebinding.
                provider.bindToLifecycle(
                    lifecycleOwner, cameraSelector, preview, ic, capture
                )
            } catch (e: Exception) {
                Log.w("StatusCapture", "Concurrent binding unsupported; binding per active mode", e)
                // VideoCapture is chosen when in video mode, recording or mid-flip, so a resumed
                // segment has a bound recorder. In photo and the other modes only ImageCapture is
                // bound, and the published VideoCapture stays unbound.
                if (captureMode != CaptureMode.VIDEO && !isRecording && !isFlippingMidRecording) {
                    provider.bindToLifecycle(
                        lifecycleOwner, cameraSelector, preview, ic
                    )
                } else {
                    provider.bindToLifecycle(
                        lifecycleOwner, cameraSelector, preview, capture
                    )
                }
            }
        } catch (e: Exception) {
            // Provider, selector and binding failures all end up here, and the finally block still
            // runs.
            e.printStackTrace()
        } finally {
            // The switching flag is cleared first, so the timer shows seconds again.
            isCameraSwitching = false
            // Auto-resume recording if flip was requested during binding setup
            if (isFlippingMidRecording) {
                // The flag is cleared before restarting so the new segment's later Finalize can
                // end the session. The restart happens even when binding failed;
                // startRecordingSegment then works with whatever VideoCapture was published.
                isFlippingMidRecording = false
                startRecordingSegment()
            }
        }
    }

    // Stop a running recording when leaving the screen
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition. The close button has already set
        // activeRecording to null, so this only stops a segment when the screen is left some other
        // way.
        onDispose {
            activeRecording?.stop()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Live Camera Viewfinder
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply {
                    id = View.generateViewId()
                    // FILL_CENTER fills the view and crops the overflow, keeping the frame's
                    // aspect ratio.
                    this.scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.PERFORMANCE
                }
                previewViewInstance = previewView
                previewView
            },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A double tap goes through flipCamera, so it obeys the same switching and
                    // stitching guard as the button.
                    detectTapGestures(
                        onDoubleTap = {
                            // Double tap to toggle front and back camera
                            flipCamera()
                        }
                    )
                }
        )

        // Focus brackets in the view center
        FocusBracketsOverlay(Modifier.fillMaxSize())

        // Top row: close button and recording timer
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When recording, the cancel flag is set before stop() so the coming Finalize neither
            // reports a clip nor starts stitching. Collected segments are then dropped.
            IconButton(
                onClick = {
                    if (isRecording) {
                        isFlippingMidRecording = false
                        isRecordingCancelled = true
                        activeRecording?.stop()
                        activeRecording = null
                    }
                    recordedSegments.clear()
                    onNavigateBack()
                },
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.5f))
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close Camera",
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Recording Indicator
            if (isRecording) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Red.copy(alpha = 0.85f))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(AppColors.surface)
                    )
                    
                    // Example: recordingSeconds = 12 gives "00:12 / 00:30". The minutes field only
                    // matters for values of 60 and up.
                    val statusText = if (isCameraSwitching) {
                        "Flipping camera..."
                    } else {
                        val minutes = (recordingSeconds / 60)
                        val seconds = (recordingSeconds % 60)
                        String.format("%02d:%02d / 00:30", minutes, seconds)
                    }
                    Text(
                        text = statusText,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // Balancing spacer block
                Spacer(modifier = Modifier.size(42.dp))
            }
        }

        // Right sidebar: flash, flip camera, gallery and GIF
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One size shared by every round sidebar button.
            val sidebarItemSize = Modifier.size(46.dp)

            // Flash Toggle
            Box(
                modifier = sidebarItemSize
                    .clip(CircleShape)
                    .background(AppColors.surface)
                    .clickable(enabled = !isRecording) {
                        // Cycles OFF → AUTO → ON → OFF. Any unexpected value also goes to AUTO.
                        // The button is disabled while recording.
                        flashMode = when (flashMode) {
                            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                            ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_OFF
                            else -> ImageCapture.FLASH_MODE_AUTO
                        }
                        imageCapture?.flashMode = flashMode
                    },
                contentAlignment = Alignment.Center
            ) {
                val flashIcon = when (flashMode) {
                    ImageCapture.FLASH_MODE_AUTO -> Icons.Default.FlashAuto
                    ImageCapture.FLASH_MODE_ON -> Icons.Default.FlashOn
                    else -> Icons.Default.FlashOff
                }
                Icon(
                    imageVector = flashIcon,
                    contentDescription = "Flash",
                    tint = if (isRecording) AppColors.muted else AppColors.text,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Flip Camera
            val rotationAngle by animateFloatAsState(
                targetValue = if (lensFacing == 0) 180f else 0f, // Switching to front(0) rotates 180deg
                animationSpec = tween(
                    durationMillis = 350,
                    easing = FastOutSlowInEasing
                ),
                label = "flipCameraRotation"
            )

            // Disabled during a rebind or while stitching, but not while recording, because a flip
            // during recording splits the session into segments.
            Box(
                modifier = sidebarItemSize
                    .clip(CircleShape)
                    .background(AppColors.surface)
                    .clickable(
                        enabled = !isCameraSwitching && !isStitching
                    ) { flipCamera() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.FlipCameraAndroid,
                    contentDescription = "Flip Camera",
                    tint = if (!isCameraSwitching && !isStitching) AppColors.text else AppColors.muted,
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer { rotationZ = rotationAngle }
                )
            }

            // Gallery Launch Button
            Box(
                modifier = sidebarItemSize
                    .clip(CircleShape)
                    .background(AppColors.surface)
                    .clickable(enabled = !isRecording && !isStitching) {
                        // Switching to photo mode before opening the picker re-keys the rebind
                        // effect whenever the mode was something else.
                        captureMode = CaptureMode.PHOTO
                        pickMultipleMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PhotoLibrary,
                    contentDescription = "Gallery",
                    tint = if (isRecording) AppColors.muted else AppColors.text,
                    modifier = Modifier.size(24.dp)
                )
            }

            // GIF picker button
            Box(
                modifier = sidebarItemSize
                    .clip(CircleShape)
                    .background(AppColors.surface)
                    .clickable(enabled = !isRecording && !isStitching) {
                        // This button asks the picker for images only; it does not narrow the
                        // request to GIFs.
                        pickMultipleMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "GIF",
                    color = if (isRecording) AppColors.muted else AppColors.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // Bottom group layout containing filters previews, mode selector, and Capture Shutter
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Filter thumbnails
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Every thumbnail draws the same unfiltered snapshot. Here the filter entry
                // supplies only its label, and a tap only moves the highlight.
                itemsIndexed(filterList) { index, filter ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.clickable(enabled = !isRecording) {
                            activeFilterIndex = index
                        }
                    ) {
                        // Filter name label above the thumbnail
                        Text(
                            text = filter.name,
                            color = if (activeFilterIndex == index) AppColors.accent else AppColors.text,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 6.dp)
                        )
                        
                        val thumbBorderModifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(AppColors.surface)
                            .then(
                                if (activeFilterIndex == index) {
                                    Modifier.border(2.dp, AppColors.accent, RoundedCornerShape(10.dp))
                                } else {
                                    Modifier
                                }
                            )
                        Box(
                            modifier = thumbBorderModifier,
                            contentAlignment = Alignment.Center
                        ) {
                            val activeFilterBitmap = filterPreview
                            if (activeFilterBitmap != null) {
                                // The snapshot is stretched into a 46dp square, so its aspect
                                // ratio is not kept.
                                Canvas(modifier = Modifier.size(46.dp)) {
                                    drawImage(
                                        image = activeFilterBitmap.asImageBitmap(),
                                        dstSize = IntSize(size.width.toInt(), size.height.toInt())
                                    )
                                }
                            } else {
                                Icon(
                                    imageVector = Icons.Default.CameraAlt,
                                    contentDescription = null,
                                    tint = if (isRecording) AppColors.muted else AppColors.text,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Capture shutter
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .border(4.dp, if (isRecording) Color.Red else Color.White, CircleShape)
                    .padding(6.dp)
                    .clip(CircleShape)
                    .background(AppColors.surface.copy(alpha = 0.9f))
                    .pointerInput(captureMode, isRecording, isStitching) {
                        // The keys restart the gesture detector when mode, recording or stitching
                        // changes, so taps run a handler built from current values. Every tap is
                        // ignored while stitching.
                        detectTapGestures(
                            onTap = {
                                if (!isStitching) {
                                    when (captureMode) {
                                        CaptureMode.PHOTO -> capturePhoto()
                                        CaptureMode.VIDEO -> {
                                            if (isRecording) {
                                                stopRecording()
                                            } else {
                                                // A new session starts from a clean list, counter
                                                // and timer. It also clears the cancel flag that
                                                // closing a previous session left set.
                                                recordedSegments.clear()
                                                segmentCount = 0
                                                recordingSeconds = 0
                                                isRecordingCancelled = false
                                                startRecordingSegment()
                                            }
                                        }
                                        // Text and voice fall through the else branch, so a
                                        // shutter tap does nothing in those modes.
                                        CaptureMode.GIF -> pickMultipleMedia.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                                        )
                                        else -> Unit
                                    }
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(62.dp)
                        .clip(CircleShape)
                        .background(AppColors.surface),
                    contentAlignment = Alignment.Center
                ) {
                    // The inner mark shows a red square while recording, a red dot in idle video
                    // mode, "GIF" in GIF mode, and nothing in the other modes.
                    if (captureMode == CaptureMode.VIDEO) {
                        if (isRecording) {
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.Red)
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(Color.Red)
                            )
                        }
                    } else if (captureMode == CaptureMode.GIF) {
                        Text(
                            text = "GIF",
                            color = AppColors.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Mode Switchers Row (PHOTO, VIDEO, GIF, TEXT, VOICE)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.65f))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every mode chip is ignored while recording. Text and Voice also hand off to
                // their own screens through the callbacks.
                CaptureModeItem("Photo", captureMode == CaptureMode.PHOTO) {
                    if (!isRecording) {
                        captureMode = CaptureMode.PHOTO
                    }
                }
                CaptureModeItem("Video", captureMode == CaptureMode.VIDEO) {
                    if (!isRecording) {
                        captureMode = CaptureMode.VIDEO
                    }
                }
                CaptureModeItem("GIF", captureMode == CaptureMode.GIF) {
                    if (!isRecording) {
                        captureMode = CaptureMode.GIF
                        pickMultipleMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                        )
                    }
                }
                CaptureModeItem("Text", captureMode == CaptureMode.TEXT) {
                    if (!isRecording) {
                        captureMode = CaptureMode.TEXT
                        onOpenTextStatus()
                    }
                }
                CaptureModeItem("Voice", captureMode == CaptureMode.VOICE) {
                    if (!isRecording) {
                        captureMode = CaptureMode.VOICE
                        onOpenAudioStatus()
                    }
                }
            }
        }

        // Stitching overlay
        if (isStitching) {
            // Drawn last in the Box, so it covers the whole screen while stitching runs.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.75f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = AppColors.accent
                    )
                    Text(
                        text = "Stitching camera clips...",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}


/**
 * Thin accessors over single state holders. Each one reads or writes the holder's current value,
 * and a read inside a composable subscribes to it.
 */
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
    // Each Uri is asked for a persistable read grant. runCatching keeps a Uri that cannot be
    // persisted from stopping the loop or the callback. An empty list reaches no callback.
    for (uri in uris) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    if (uris.isNotEmpty()) onPicked.invoke(uris)
}

internal fun openGallery(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, mimeType: String) {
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
    // Unlike the screen's own recorder, this version tells the user when no VideoCapture has been
    // published yet.
    val videoCapture = videoCaptureState.value ?: run {
        Toast.makeText(context, "Camera video recorder is initializing...", Toast.LENGTH_SHORT).show()
        return
    }

    val hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // The permission request runs in parallel, and this segment records without audio.
    if (!hasAudioPermission) recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO)

    try {
        // The current list size becomes the suffix, so segment N of a session ends in "_N.mp4".
        val segmentFile = File(context.cacheDir, "status_seg_${System.currentTimeMillis()}_${currentSegments.size}.mp4")
        currentFileState.value = segmentFile
        val outputOptions = FileOutputOptions.Builder(segmentFile).build()
        val baseRecording = videoCapture.output.prepareRecording(context, outputOptions)
        @Suppress("MissingPermission")
        val preparedRecording = if (hasAudioPermission) baseRecording.withAudioEnabled() else baseRecording

        // Start sets the recording flag from the recorder itself, rather than before start() as
        // the screen does.
        val recording = preparedRecording.start(ContextCompat.getMainExecutor(context)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> isRecordingState.value = true
                is VideoRecordEvent.Status -> {
                    // Nanoseconds are cut down to whole seconds: 2_900_000_000 ns counts as 2.
                    // totalSecondsState holds the seconds of earlier segments, so 12 earlier plus
                    // 18 now reaches 30 and stops recording.
                    val durationSec = (event.recordingStats.recordedDurationNanos / 1_000_000_000).toInt()
                    val totalDuration = totalSecondsState.intValue + durationSec
                    recordedSecondsState.intValue = totalDuration

                    // All segments together may last at most 30 seconds
                    if (totalDuration >= 30) {
                        // The segmenting flag is cleared before stopping so that this segment's
                        // Finalize takes the finish path.
                        isSegmentingState.value = false
                        try { recordingState.value?.stop() } catch (_: Exception) {}
                        recordingState.value = null
                    }
                }
                is VideoRecordEvent.Finalize -> {
                    // A segment is kept when its file exists and is not empty, whatever the
                    // Finalize error state.
                    if (segmentFile.exists() && segmentFile.length() > 0L) {
                        currentSegments.add(segmentFile)
                    }

                    // Flip path: the elapsed total is saved so the next segment continues from it,
                    // and the lens is toggled here. This function does not start the next segment.
                    if (isSegmentingState.value) {
                        // The segment ended for a camera flip: keep the elapsed time and switch the lens
                        totalSecondsState.intValue = recordedSecondsState.intValue
                        cameraFacingState.value = if (cameraFacingState.value == CameraSelector.LENS_FACING_BACK) {
                            CameraSelector.LENS_FACING_FRONT
                        } else {
                            CameraSelector.LENS_FACING_BACK
                        }
                    } else {
                        // Finish path: no segments shows a toast, one segment is passed on as a
                        // file Uri after checking it again, and several are merged. The merge flag
                        // is raised before the coroutine starts.
                        isRecordingState.value = false
                        if (currentSegments.isEmpty()) {
                            Toast.makeText(context, "Video recording was too short", Toast.LENGTH_SHORT).show()
                        } else if (currentSegments.size == 1) {
                            val finalFile = currentSegments.first()
                            if (finalFile.exists() && finalFile.length() > 0L) {
                                onCapture(Uri.fromFile(finalFile), "VIDEO")
                            } else {
                                Toast.makeText(context, "Failed to capture video", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            isMergingState.value = true
                            scope.launch {
                                mergeAndFinish(context, currentSegments, onCapture, isMergingState)
                            }
                        }
                    }
                }
            }
        }
        // Stored after start() returns. From then on, stop and flip helpers reach this segment
        // through the holder.
        recordingState.value = recording
    } catch (e: Exception) {
        // Any failure while preparing or starting clears both flags, so the UI leaves its
        // recording state.
        Log.e("StatusCapture", "Failed to start recording segment", e)
        Toast.makeText(context, "Could not start video recording: ${e.localizedMessage ?: "Unknown error"}", Toast.LENGTH_SHORT).show()
        isRecordingState.value = false
        isSegmentingState.value = false
    }
}

/**
 * The segmenting flag is cleared first so the stopped segment's Finalize ends the session. A
 * failing stop() is logged, and the holder is still set to null.
 */
private fun stopSegmentedRecording(
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
) {
    isSegmentingState.value = false
    try { recordingState.value?.stop() } catch (e: Exception) {
        Log.e("StatusCapture", "Error stopping recording", e)
    }
    recordingState.value = null
}

/**
 * Ignored while busy or merging. While recording, it only stops the segment with the segmenting
 * flag set, and the lens toggle happens later in the Finalize handler. When idle, it toggles the
 * lens directly. If stop() throws, the flag is cleared again.
 */
private fun flipCamera(
    isBusyState: MutableState<Boolean>,
    isMergingState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
    cameraFacingState: MutableState<Int>,
) {
    if (isBusyState.value || isMergingState.value) return

    if (isRecordingState.value) {
        isSegmentingState.value = true
        try { recordingState.value?.stop() } catch (e: Exception) {
            Log.e("StatusCapture", "Failed to stop recording for camera flip", e)
            isSegmentingState.value = false
        }
        recordingState.value = null
    } else {
        cameraFacingState.value = if (cameraFacingState.value == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
    }
}

/**
 * Shows a toast and returns when no ImageCapture has been published. Otherwise the result goes to
 * StatusCaptureImageSavedCallback, together with the file, scope, filter list and the holder of
 * the selected filter index.
 */
private fun takePhoto(
    context: Context,
    imageCaptureState: MutableState<ImageCapture?>,
    scope: CoroutineScope,
    cameraFilters: List<MediaFilter>,
    onCapture: (Uri, String) -> Unit,
    selectedFilterIndex: MutableIntState,
) {
    val imageCapture = imageCaptureState.value ?: run {
        Toast.makeText(context, "Camera is initializing...", Toast.LENGTH_SHORT).show()
        return
    }
    // A timestamped name in the cache directory, so successive shots do not overwrite each other.
    val photoFile = File(context.cacheDir, "camera_status_${System.currentTimeMillis()}.jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        StatusCaptureImageSavedCallback(
            file = photoFile,
            coroutineScope = scope,
            cameraFilters = cameraFilters,
            context = context,
            onMediaCaptured = onCapture,
            selectedFilterIndex = selectedFilterIndex,
        ),
    )
}

// --- Preview & misc UI helpers ---

private fun readPreviewView(state: MutableState<PreviewView?>) = state.value

private fun writePreviewView(state: MutableState<PreviewView?>, view: PreviewView) { state.value = view }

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

/**
 * Builds a PreviewView in COMPATIBLE mode, which renders through a TextureView, and stores it in
 * the holder before returning it.
 */
private fun createPreviewView(state: MutableState<PreviewView?>, ctx: Context): PreviewView {
    val view = PreviewView(ctx).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    writePreviewView(state, view)
    return view
}

/**
 * While recording, it clears the segmenting flag, stops the segment, and resets the recording
 * state and the segment list before navigating back. When not recording, it only navigates.
 */
private fun onStopClicked(
    currentSegments: SnapshotStateList<File>,
    onNavigateBack: () -> Unit,
    isRecordingState: MutableState<Boolean>,
    isSegmentingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
) {
    if (isRecordingState.value) {
        isSegmentingState.value = false
        try { recordingState.value?.stop() } catch (_: Exception) {}
        recordingState.value = null
        isRecordingState.value = false
        currentSegments.clear()
    }
    onNavigateBack()
}

/**
 * Cycles OFF → ON → AUTO → OFF, the reverse of the screen's own button, and pushes the new mode
 * into the current ImageCapture when there is one.
 */
private fun toggleFlashMode(flashModeState: MutableIntState, imageCaptureState: MutableState<ImageCapture?>) {
    flashModeState.intValue = when (flashModeState.intValue) {
        ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
        ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
        else -> ImageCapture.FLASH_MODE_OFF
    }
    imageCaptureState.value?.flashMode = flashModeState.intValue
}

private fun invokeCallback(callback: () -> Unit) = callback.invoke()

/**
 * Copies the animated angle into the layer, so the icon turns without recomposing.
 */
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

/**
 * Adds one list item per recorded segment and passes each item its own index.
 */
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

// One recorded segment in the segment strip, numbered, with the shown page ringed.
@Composable
private fun buildStatusItem(
    currentSegments: List<File>,
    currentPageIndexState: MutableState<*>,
    recordedSecondsState: MutableIntState,
    isPlayerPlayingState: MutableState<*>,
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
) {
    // Uses equals on the untyped holder, so only a value equal to this Int index marks the tile.
    // Example: a value of 2 rings the third tile in white at 2dp.
    val selected = currentPageIndexState.value == index
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.5f))
            .border(if (selected) 2.dp else 1.dp, if (selected) Color.White else Color.White.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Example: index 2 of five segments shows "3/5".
        Text("${index + 1}/${currentSegments.size}", color = Color.White, fontSize = 11.sp)
    }
}


// Switches the capture mode unless clicks are blocked, then runs the mode's follow-up action.
private fun selectCaptureMode(
    showList: MutableState<Boolean>,
    captureMode: MutableState<CaptureMode>,
    mode: CaptureMode,
    onSelected: () -> Unit = {},
) {
    // While showList is true the tap does nothing, and onSelected runs only after the mode has
    // been set.
    if (!showList.value) {
        captureMode.value = mode
        onSelected()
    }
}

/**
 * A selected chip gets a translucent surface background and bold white text. Unselected chips are
 * transparent with muted text.
 */
@Composable
private fun CaptureModeItem(
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val bg = if (isSelected) AppColors.surface.copy(alpha = 0.25f) else Color.Transparent
    val fg = if (isSelected) Color.White else AppColors.muted

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(
            text = title,
            color = fg,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * idx must be a valid index into filters. StatusFilterPreview gets the shared source bitmap with
 * the filter at idx. The selected tile gets a thick white border, and taps are disabled while
 * showList is true.
 */
@Composable
private fun MediaFilterItem(
    filters: List<MediaFilter>,
    previewSource: Bitmap?,
    selectedFilterIndex: Int,
    showList: Boolean,
    onSelect: (Int) -> Unit,
    idx: Int,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        StatusFilterPreview(
            bitmap = previewSource,
            filter = filters[idx],
            modifier = Modifier
                .size(58.dp, 72.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    width = if (selectedFilterIndex == idx) 3.dp else 1.dp,
                    color = if (selectedFilterIndex == idx) Color.White else Color.White.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(10.dp),
                )
                .clickable(enabled = !showList) { onSelect(idx) },
        )
        Text(filters[idx].title, color = Color.White, fontSize = 11.sp)
    }
}


// Draws the focus brackets and a small focus square over the camera preview.
@Composable
private fun FocusBracketsOverlay(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height * 0.42f      // viewfinder sits above center
        // Example at density 3 on a 1080x2000 px canvas: the box is 540 px square and centred at
        // (540, 840), so the top-left corner is at (270, 570), with 96 px arms and a 7.5 px
        // stroke.
        val bw = 180.dp.toPx(); val bh = 180.dp.toPx(); val len = 32.dp.toPx(); val st = 2.5.dp.toPx()
        val x = cx - bw / 2f; val y = cy - bh / 2f
        val c = Color.White.copy(alpha = 0.8f)
        // corner brackets
        drawLine(c, Offset(x, y), Offset(x + len, y), st); drawLine(c, Offset(x, y), Offset(x, y + len), st)
        // Each call pair draws the horizontal and vertical arm of one corner, both running inward
        // from that corner.
        drawLine(c, Offset(x + bw, y), Offset(x + bw - len, y), st); drawLine(c, Offset(x + bw, y), Offset(x + bw, y + len), st)
        drawLine(c, Offset(x, y + bh), Offset(x + len, y + bh), st); drawLine(c, Offset(x, y + bh), Offset(x, y + bh - len), st)
        drawLine(c, Offset(x + bw, y + bh), Offset(x + bw - len, y + bh), st); drawLine(c, Offset(x + bw, y + bh), Offset(x + bw, y + bh - len), st)
        // small center focus square
        val s = 22.dp.toPx()
        // Drawn as an outline only, centred on the same point as the brackets.
        drawRect(c, Offset(cx - s / 2f, cy - s / 2f), Size(s, s), style = Stroke(width = 1.5.dp.toPx()))
    }
}
