/*
 * Shows a full-screen camera dialog where the user takes a photo or records a video, and passes
 * the resulting Uri to onCaptured. One ChatCameraSession is created per context and lifecycle
 * owner and bound to a shared PreviewView. It is reconfigured whenever the permission, mode, lens
 * or a retry counter changes, and its state flow decides which controls are enabled and what
 * status text appears. The camera permission is requested on first composition and read again on
 * every resume, so a grant made in system settings takes effect when the user returns. Starting a
 * video without the microphone permission takes two steps: the shutter launches the audio request,
 * and a separate effect starts recording once the result is in and the camera is ready and
 * resumed.
 */
package com.zenrovex.letstalkh.ui.components

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.media.ChatCameraMode
import com.zenrovex.letstalkh.media.ChatCameraSession
import com.zenrovex.letstalkh.media.ChatRecordingPhase

@Composable
fun ChatCameraDialog(
    onDismiss: () -> Unit,
    onCaptured: (Uri) -> Unit,
) {
    // With dismissOnClickOutside off, a tap near the edges cannot close the camera in the middle
    // of a capture. Turning off usePlatformDefaultWidth and decorFitsSystemWindows lets the
    // content span the whole screen, and systemBarsPadding below keeps the controls clear of the
    // system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // Capture callbacks handed to the session read this state, so they call the latest
        // onCaptured even if the parent recomposes with a new lambda while a photo or video is in
        // progress.
        val onCapturedState by rememberUpdatedState(onCaptured)
        // Keyed on context and lifecycleOwner, so a change in either builds a new session. The old
        // one is released by the DisposableEffect below, because that effect is also keyed on the
        // session.
        val session = remember(context, lifecycleOwner) { ChatCameraSession(context, lifecycleOwner) }
        val cameraState by session.state.collectAsStateWithLifecycle()
        // The same PreviewView instance is kept across recompositions, because it is both hosted
        // by AndroidView and passed to session.configure.
        val previewView =
            remember(context) {
                PreviewView(context).apply {
                    // COMPATIBLE makes PreviewView render through a TextureView. FILL_CENTER
                    // scales the preview to fill the screen and crops whatever overflows, keeping
                    // the image centred.
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
            }

        // Mode and lens choice survive configuration changes because they use rememberSaveable.
        var mode by rememberSaveable { mutableStateOf(ChatCameraMode.PHOTO) }
        var useFrontCamera by rememberSaveable { mutableStateOf(false) }
        // The value of retryToken is never read. Only a change matters, because that change
        // re-keys the configure effect so it runs again with the same arguments.
        var retryToken by remember { mutableIntStateOf(0) }
        // Read synchronously so that an already granted permission shows the preview on the first
        // frame, without waiting for any launcher result.
        var hasCameraPermission by remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
            )
        }
        // Seeded from the current lifecycle state so the first composition has a correct value
        // before the observer in the DisposableEffect is attached.
        var isResumed by remember {
            mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        // Saveable so the controls stay locked across recreation while the system permission
        // dialog is open.
        var awaitingAudioPermission by rememberSaveable { mutableStateOf(false) }
        // A one-shot handoff to the start-video effect. Null means there is nothing to do, and
        // true or false is the microphone result waiting to be used.
        var pendingAudioGrant by remember { mutableStateOf<Boolean?>(null) }
        // This flag only drives the "Microphone is off" label in video mode.
        var microphoneDenied by remember { mutableStateOf(false) }

        // A denial just leaves hasCameraPermission false, which shows the grant and settings
        // prompt in the middle of the screen.
        val cameraPermissionLauncher =
            rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted ->
                hasCameraPermission = granted
            }

        val audioPermissionLauncher =
            rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted ->
                awaitingAudioPermission = false
                // A denial does not cancel the video. The effect below still records, but with
                // recordAudio set to false.
                microphoneDenied = !granted
                // Setting this together with clearing awaitingAudioPermission hands control to the
                // effect keyed on pendingAudioGrant.
                pendingAudioGrant = granted
            }

        DisposableEffect(session, lifecycleOwner) {
            val observer =
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {
                            // The permission is read again on resume because the user may have
                            // changed it in system settings while the app was in the background.
                            hasCameraPermission =
                                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                    PackageManager.PERMISSION_GRANTED
                            isResumed = true
                        }
                        // While paused, the start-video effect holds any pending grant instead of
                        // starting a recording.
                        Lifecycle.Event.ON_PAUSE -> isResumed = false
                        else -> Unit
                    }
                }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                // Releasing here ties the camera's lifetime to the dialog's composition, and to
                // the session and owner keys.
                session.close()
            }
        }

        // The Unit key runs this once each time the dialog enters composition, so the automatic
        // prompt appears only once. Later attempts go through the Grant permission button.
        LaunchedEffect(Unit) {
            if (!hasCameraPermission) {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        LaunchedEffect(hasCameraPermission, mode, useFrontCamera, retryToken) {
            if (!hasCameraPermission) return@LaunchedEffect
            // Runs again whenever any key changes. For example, flipping useFrontCamera from false
            // to true reconfigures the session with the front lens. Without permission the session
            // is left unconfigured.
            session.bind(previewView, mode, useFrontCamera)
        }

        // Starts the pending video recording once the microphone permission result is in and the camera is ready.
        LaunchedEffect(pendingAudioGrant, cameraState.ready, isResumed) {
            // Because ready and isResumed are keys, the effect fires again when they become true.
            // For example, a grant that arrives while the app is paused starts recording once
            // ON_RESUME sets isResumed.
            val granted = pendingAudioGrant ?: return@LaunchedEffect
            if (!isResumed || !hasCameraPermission || !cameraState.ready) return@LaunchedEffect

            // Cleared before starting, so a later change in ready or resume state cannot start a
            // second recording from the same grant.
            pendingAudioGrant = null
            // If the mode is somehow no longer VIDEO, the grant is consumed and dropped without
            // recording.
            if (mode == ChatCameraMode.VIDEO) {
                session.startVideo(audio = granted) { capturedUri ->
                    onCapturedState(capturedUri)
                }
            }
        }

        // The layers stack in this order: the preview, then the top bar, then the centre prompt or
        // spinner, then the bottom controls.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .systemBarsPadding(),
        ) {
            if (hasCameraPermission) {
                // The preview view is added to the layout only while the camera permission is
                // held.
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            Row(
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close camera",
                        tint = Color.White,
                    )
                }
                // Toggling useFrontCamera re-keys the configure effect. The button is locked while
                // the session is busy or a microphone request is open.
                IconButton(
                    onClick = { useFrontCamera = !useFrontCamera },
                    enabled =
                        cameraState.canFlip &&
                            cameraState.ready &&
                            !cameraState.busy &&
                            !awaitingAudioPermission,
                ) {
                    Icon(
                        imageVector = Icons.Default.Cameraswitch,
                        contentDescription = "Switch camera",
                        tint = if (cameraState.canFlip && !cameraState.busy) Color.White else Color.Gray,
                    )
                }
            }

            // The centre shows either the permission prompt or, while the session is neither ready
            // nor in error, a spinner. Errors are shown in the bottom panel instead.
            if (!hasCameraPermission) {
                Column(
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Allow camera access to take photos and record videos.", color = Color.White)
                    TextButton(onClick = { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) }) {
                        Text("Grant permission")
                    }
                    // Opens this app's page in system settings, which helps when the system no
                    // longer shows the request dialog. On return, ON_RESUME reads the permission
                    // again.
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        },
                    ) {
                        Text("Open settings")
                    }
                }
            } else if (!cameraState.ready && cameraState.error == null) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                )
            }

            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.65f))
                        .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Retry is offered only while the session is not ready. An error reported while
                // ready shows just the message.
                cameraState.error?.let { message ->
                    Text(message, color = Color.White)
                    if (!cameraState.ready) {
                        TextButton(onClick = { retryToken += 1 }) {
                            Text("Retry")
                        }
                    }
                }

                // While a recording is active, seconds is shown as minutes and seconds. For
                // example, 125 becomes "02:05". While stopping, a saving message appears instead.
                if (cameraState.recording != ChatRecordingPhase.IDLE) {
                    Text(
                        text =
                            if (cameraState.recording == ChatRecordingPhase.STOPPING) {
                                "Saving video…"
                            } else {
                                "%02d:%02d".format(cameraState.seconds / 60, cameraState.seconds % 60)
                            },
                        color = Color.White,
                    )
                }

                if (mode == ChatCameraMode.VIDEO && microphoneDenied) {
                    Text("Microphone is off", color = Color.White)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Mode changes are blocked during the microphone handshake, so the mode is
                    // still VIDEO when the effect checks it.
                    ChatCameraMode.entries.forEach { value ->
                        TextButton(
                            onClick = { mode = value },
                            enabled =
                                !cameraState.busy &&
                                    !awaitingAudioPermission &&
                                    pendingAudioGrant == null,
                        ) {
                            Text(
                                text = if (value == ChatCameraMode.PHOTO) "Photo" else "Video",
                                color = if (mode == value) Color.Yellow else Color.White,
                            )
                        }
                    }
                }

                // STARTING counts as recording so the shutter becomes a Stop button at once,
                // before the session reports RECORDING.
                val isRecording =
                    cameraState.recording == ChatRecordingPhase.STARTING ||
                        cameraState.recording == ChatRecordingPhase.RECORDING
                val primaryLabel =
                    when {
                        isRecording -> "Stop recording"
                        mode == ChatCameraMode.PHOTO -> "Take photo"
                        else -> "Start recording"
                    }

                // The order of the when branches matters: an active recording always means stop,
                // then photo mode takes a picture, and only then is the microphone permission
                // checked.
                IconButton(
                    onClick = {
                        when {
                            isRecording -> session.stopVideo()
                            mode == ChatCameraMode.PHOTO -> {
                                session.takePhoto { uri -> onCapturedState(uri) }
                            }
                            // With the microphone already granted, recording starts at once with
                            // audio, and any earlier denial label is cleared.
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED -> {
                                microphoneDenied = false
                                session.startVideo(audio = true) { uri -> onCapturedState(uri) }
                            }
                            else -> {
                                // Without the microphone permission, the request is launched and
                                // the shutter stays disabled until its result has been consumed.
                                awaitingAudioPermission = true
                                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    },
                    modifier =
                        Modifier
                            .size(76.dp)
                            .border(3.dp, Color.White, CircleShape)
                            .background(
                                color = if (mode == ChatCameraMode.VIDEO) Color(0xFFC20C0C) else Color.White,
                                shape = CircleShape,
                            ),
                    enabled =
                        hasCameraPermission &&
                            cameraState.ready &&
                            !cameraState.takingPhoto &&
                            cameraState.recording != ChatRecordingPhase.STOPPING &&
                            !awaitingAudioPermission &&
                            pendingAudioGrant == null,
                ) {
                    // The spinner appears exactly while a photo is being taken or a video is
                    // stopping. These are the same states that disable the shutter.
                    if (cameraState.takingPhoto || cameraState.recording == ChatRecordingPhase.STOPPING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.Gray,
                        )
                    } else {
                        // The icon follows the same precedence as the click handler, so what the
                        // button shows always matches the action it performs.
                        Icon(
                            imageVector =
                                when {
                                    isRecording -> Icons.Default.Stop
                                    mode == ChatCameraMode.PHOTO -> Icons.Default.CameraAlt
                                    else -> Icons.Default.Videocam
                                },
                            contentDescription = primaryLabel,
                            modifier = Modifier.size(34.dp),
                            tint = if (mode == ChatCameraMode.PHOTO) Color.Black else Color.White,
                        )
                    }
                }
            }
        }
    }
}
