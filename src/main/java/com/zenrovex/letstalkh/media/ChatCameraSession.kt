/*
 * Wraps CameraX for chat capture: it binds a preview plus either a photo or a video use case to a
 * lifecycle owner, writes each capture to a file from ChatCameraFiles and hands a Uri for it to a
 * caller callback. Progress, readiness and user-facing errors are published through one StateFlow,
 * and all camera callbacks run on the main executor. bind has to run first, and readiness only
 * arrives later through the camera-state observer, so takePhoto and startVideo do nothing until
 * then. Once one capture has been handed off, every later capture is refused; close ends the
 * session for good.
 */
package com.zenrovex.letstalkh.media

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Adds itself as a lifecycle observer in init; only onStop does work, and the other lifecycle
 * callbacks are empty.
 */
class ChatCameraSession(private val context: Context, private val owner: LifecycleOwner) : DefaultLifecycleObserver {
    private val _state = MutableStateFlow(ChatCameraState())
    internal val state: StateFlow<ChatCameraState> = _state.asStateFlow()
    private val executor = ContextCompat.getMainExecutor(context)
    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var cameraInfo: CameraInfo? = null
    private var useCases: List<UseCase> = emptyList()
    /**
     * Set once by close and never cleared, so every entry point and callback after it becomes a
     * no-op or discards its file.
     */
    private var closed = false
    /**
     * True after a Uri reached the callback; takePhoto and startVideo then return early, and late
     * results are deleted.
     */
    private var handedOff = false
    /**
     * Makes the Finalize handler delete the clip instead of handing it off; only startVideo resets
     * it.
     */
    private var cancelVideo = false

    /**
     * ready is true only for an OPEN camera without an error; a later error-free state keeps the
     * previous error message rather than clearing it.
     */
    private val cameraObserver = Observer<CameraState> { cameraState ->
        if (closed) return@Observer
        _state.value = _state.value.copy(
            ready = cameraState.type == CameraState.Type.OPEN && cameraState.error == null,
            error = if (cameraState.error != null) "Camera is unavailable. Close other camera apps and try again." else _state.value.error
        )
    }

    init { owner.lifecycle.addObserver(this) }

    /**
     * Switches to the main thread because binding and state updates happen there; a call while the
     * state reports busy is ignored.
     */
    suspend fun bind(view: PreviewView, mode: ChatCameraMode, front: Boolean) {
        withContext(Dispatchers.Main.immediate) {
            if (closed || _state.value.busy) return@withContext
            _state.value = ChatCameraState()
            try {
                // getInstance returns a future, and get() blocks, so it waits on the IO
                // dispatcher; close may run meanwhile, hence the closed check after it.
                val cameraProvider = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).get() }
                if (closed) return@withContext
                // Unbinds the previous preview and capture use cases before binding new ones, so a
                // rebind for a new mode or lens replaces them.
                releaseUseCases()
                provider = cameraProvider
                val hasBack = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                val hasFront = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                if (!hasBack && !hasFront) { _state.value = _state.value.copy(error = "No camera is available on this device."); return@withContext }
                // Front is used only if asked for and present, or if there is no back camera:
                // front=true with only a back camera gives back, and front=false with only a front
                // camera gives front.
                val selector = if ((front && hasFront) || !hasBack) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                // Falls back to ROTATION_0 when the view is not yet attached to a display.
                val rotation = view.display?.rotation ?: Surface.ROTATION_0
                val preview = Preview.Builder().setTargetRotation(rotation).build().also { it.setSurfaceProvider(view.surfaceProvider) }
                val captureUseCase: UseCase = if (mode == ChatCameraMode.PHOTO) {
                    ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setTargetRotation(rotation).build().also { imageCapture = it }
                } else {
                    // Asks for HD and falls back to a lower quality, or a higher one if nothing
                    // lower is supported.
                    Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD))).build().let { recorder ->
                        VideoCapture.withOutput(recorder).also { it.setTargetRotation(rotation); videoCapture = it }
                    }
                }
                useCases = listOf(preview, captureUseCase)
                val camera = cameraProvider.bindToLifecycle(owner, selector, *useCases.toTypedArray())
                // Flipping is offered only when both lenses exist.
                _state.value = _state.value.copy(canFlip = hasBack && hasFront)
                cameraInfo = camera.cameraInfo
                // Readiness comes from this observer, not from bind returning, so captures stay
                // blocked until the camera reports OPEN.
                camera.cameraInfo.cameraState.observe(owner, cameraObserver)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.e("ChatCamera", "Could not bind the $mode camera", e)
                releaseUseCases()
                _state.value = _state.value.copy(ready = false, error = "Could not open the camera. Check camera access and try again.")
            }
        }
    }

    fun takePhoto(onCaptured: (Uri) -> Unit) {
        val capture = imageCapture ?: return
        if (closed || handedOff || !_state.value.ready || _state.value.busy) return
        _state.value = _state.value.copy(takingPhoto = true, error = null)
        // Holds the file only once it exists, so the catch block deletes just what was created.
        var created: File? = null
        try {
            val target = ChatCameraFiles.create(context, video = false)
            created = target
            capture.takePicture(ImageCapture.OutputFileOptions.Builder(target).build(), executor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    _state.value = _state.value.copy(takingPhoto = false)
                    // A photo that finishes after close or after another hand-off is discarded.
                    if (closed || handedOff) { target.delete(); return }
                    handOff(target, onCaptured)
                }
                override fun onError(exception: ImageCaptureException) {
                    target.delete()
                    _state.value = _state.value.copy(takingPhoto = false, error = "Could not take the photo. Please try again.")
                }
            })
        } catch (e: Exception) {
            created?.delete()
            _state.value = _state.value.copy(takingPhoto = false, error = "Could not save the photo. Check available storage and try again.")
        }
    }

    @SuppressLint("MissingPermission")
    fun startVideo(audio: Boolean, onCaptured: (Uri) -> Unit) {
        val capture = videoCapture ?: return
        if (closed || handedOff || !_state.value.ready || _state.value.busy) return
        _state.value = _state.value.copy(recording = ChatRecordingPhase.STARTING, seconds = 0, error = null)
        cancelVideo = false
        var created: File? = null
        try {
            val target = ChatCameraFiles.create(context, video = true)
            created = target
            // The size limit comes from the attachment maximum in SecurePreferences, so a clip
            // never exceeds what can be sent.
            val outputOptions = FileOutputOptions.Builder(target).setFileSizeLimit(SecurePreferences(context).maxAttachmentBytes).build()
            val pending = capture.output.prepareRecording(context, outputOptions)
            // Audio is added only with the permission granted; otherwise the clip is recorded
            // without sound.
            if (audio && ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) pending.withAudioEnabled()
            recording = pending.start(executor) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> if (_state.value.recording == ChatRecordingPhase.STARTING) _state.value = _state.value.copy(recording = ChatRecordingPhase.RECORDING)
                    is VideoRecordEvent.Status -> _state.value = _state.value.copy(seconds = event.recordingStats.recordedDurationNanos / 1_000_000_000L)
                    is VideoRecordEvent.Finalize -> {
                        // Finalize is the single place a recording ends, whether by stopVideo,
                        // onStop, close or an error, so phase and handle are reset here.
                        recording = null
                        _state.value = _state.value.copy(recording = ChatRecordingPhase.IDLE)
                        if (closed || cancelVideo || handedOff) { target.delete(); return@start }
                        // A clip cut off by the size limit is still handed off.
                        if (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED) handOff(target, onCaptured) else {
                            target.delete(); _state.value = _state.value.copy(error = "Could not record the video. Try recording a longer clip.")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            created?.delete()
            recording = null
            _state.value = _state.value.copy(recording = ChatRecordingPhase.IDLE, error = "Could not start video recording. Please try again.")
        }
    }

    /**
     * Only stops an active recording; the phase returns to IDLE later, in the Finalize event.
     */
    fun stopVideo() {
        if (_state.value.recording !in setOf(ChatRecordingPhase.STARTING, ChatRecordingPhase.RECORDING)) return
        _state.value = _state.value.copy(recording = ChatRecordingPhase.STOPPING)
        recording?.stop()
    }

    /**
     * Leaving the foreground cancels any recording, and the flagged clip is deleted when it
     * finalizes; ready stays false until the camera observer reports OPEN again.
     */
    override fun onStop(owner: LifecycleOwner) {
        _state.value = _state.value.copy(ready = false)
        cancelVideo = true
        if (recording != null) { _state.value = _state.value.copy(recording = ChatRecordingPhase.STOPPING); recording?.stop() }
    }

    fun close() {
        if (closed) return
        // The flags are set before stop so the Finalize event deletes the clip rather than handing
        // it off.
        closed = true; cancelVideo = true; recording?.stop(); owner.lifecycle.removeObserver(this); releaseUseCases()
    }

    /**
     * Refuses empty files, and sets handedOff before calling back; if Uri creation or the callback
     * throws, the flag is cleared and the file deleted so another capture can be made.
     */
    private fun handOff(file: File, onCaptured: (Uri) -> Unit) {
        try {
            check(file.length() > 0) { "Empty camera output" }
            val uri = ChatCameraFiles.uri(context, file)
            handedOff = true
            onCaptured(uri)
        } catch (e: Exception) {
            handedOff = false
            file.delete()
            _state.value = _state.value.copy(error = "Could not prepare this capture. Please try again.")
        }
    }

    /**
     * Removes the state observer before unbinding so stale camera states stop updating readiness,
     * unbinds only this session's use cases, and clears both capture references so takePhoto and
     * startVideo return early until the next bind.
     */
    private fun releaseUseCases() { cameraInfo?.cameraState?.removeObserver(cameraObserver); cameraInfo = null; if (useCases.isNotEmpty()) provider?.unbind(*useCases.toTypedArray()); useCases = emptyList(); imageCapture = null; videoCapture = null }
    override fun onCreate(owner: LifecycleOwner) {}
    override fun onStart(owner: LifecycleOwner) {}
    override fun onResume(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}
}
