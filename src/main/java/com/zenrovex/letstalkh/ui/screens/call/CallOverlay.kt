/*
 * Draws an ongoing one-to-one call over the app and routes its buttons to the call manager and
 * GlobalCallViewModel. CallScreen reads ActiveCallInfo and three collected flows (audio output,
 * video upgrade, incoming remote track), and works out from the call state and track flags whether
 * video is shown or the peer's avatar. While composed, it keeps the window awake and attaches a
 * capture-report session to callUi for the current call id; both are undone on dispose.
 * callStatusText ticks a clock each second for the elapsed time. CallVideoLayer owns two
 * renderers, sets them up once per EGL context, and only then attaches tracks to them.
 */
package com.zenrovex.letstalkh.ui.screens.call

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.call.ActiveCallInfo
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.call.CallUiController
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** The call screen's red: the caller's avatar behind a missing photo. */
internal val letsTalkhRed = Color(0xFFB80F0A)

/**
 * The full 1:1 call screen over the app: the caller, the call's state, the incoming-call sliders
 * or the call controls, the video of both sides and the peer's request to switch to video.
 */
@Composable
fun CallScreen(
    viewModel: GlobalCallViewModel,
    call: ActiveCallInfo,
    onMinimize: () -> Unit,
    onAnswer: (audioOnly: Boolean) -> Unit,
    withCamera: (() -> Unit) -> Unit,
    onAddUser: () -> Unit,
    onShareScreen: () -> Unit,
) {
    // The flows are collected with the lifecycle, so collection pauses while the host is below
    // started, and each new value recomposes the screen.
    val manager = viewModel.callManager
    val audioOutput by manager.audioOutputState.collectAsStateWithLifecycle()
    val upgrade by viewModel.videoUpgrade.collectAsStateWithLifecycle()
    val remoteTrack by manager.webRtcEngine.remoteVideoUpdates.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This screen takes system back, and back only calls onMinimize.
    BackHandler(onBack = onMinimize)

    // Keyed on Unit, so it runs once each time the screen enters composition. alreadyAwake records
    // whether FLAG_KEEP_SCREEN_ON was set before this screen added it. That flag and the window go
    // to KeepAwakeDisposable, whose dispose runs when the screen leaves. Without an Activity
    // context the window is null and no flag is touched.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        val alreadyAwake = window != null &&
            window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepAwakeDisposable(alreadyAwake, window)
    }
    // MainActivity hands the system's screenshot and screen-recording reports to this call.
    DisposableEffect(call.callId) {
        // The session ties this call id to the alert kind sent to the peer: a screenshot report
        // sends "screenshot" and a recording report sends "screen_record". Because the effect is
        // keyed on callId, a changed call detaches the old session before the new one is attached.
        val session = CallUiController.Session(
            callId = call.callId,
            onCaptureDetected = { viewModel.sendCaptureAlert("screenshot") },
            onRecordingDetected = { viewModel.sendCaptureAlert("screen_record") },
        )
        viewModel.callUi.attach(session)
        onDispose { viewModel.callUi.detach(session) }
    }

    // A track that exists but is switched off counts as absent. Video needs three things: a
    // connected call, an EGL context and at least one shown track. For example, a connected voice
    // call with no shared screen shows the avatar instead.
    val localTrack = manager.webRtcEngine.getOutgoingVideoTrack()?.takeIf { call.isVideoOn || call.isScreenSharing }
    val shownRemote = remoteTrack?.takeIf { call.isRemoteVideoEnabled || call.isRemoteScreenSharing }
    val egl = manager.webRtcEngine.getEglBaseContext()
    val showVideo = call.state == CallState.CONNECTED && egl != null && (localTrack != null || shownRemote != null)

    // The empty pointer input keeps taps from reaching the screens below.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF1B1B1F)).pointerInput(Unit) {}) {
        // The repeated egl check lets egl be passed as non-null. The video layer is drawn first,
        // so the name, status and controls sit on top of it.
        if (showVideo && egl != null) {
            CallVideoLayer(call = call, egl = egl, remote = shownRemote, local = localTrack)
        }
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onMinimize, content = `ComposableSingletons$CallScreenKt`.minimizeCallIcon)
            }
            // The avatar and its spacing appear only without video, so the text moves up over the
            // video when it shows.
            if (!showVideo) {
                Spacer(modifier = Modifier.height(24.dp))
                CallerAvatar(call.peerPhotoUrl)
                Spacer(modifier = Modifier.height(16.dp))
            }
            Text(call.peerName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(modifier = Modifier.height(6.dp))
            Text(callStatusText(call), color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            if (call.sasCode.isNotBlank() && call.state == CallState.CONNECTED) {
                Text("Safety code ${call.sasCode}", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            // There are up to three warning lines. listOfNotNull drops the absent ones, and a
            // capture alert becomes text built from its kind and the peer's name.
            listOfNotNull(
                call.connectionNotice,
                call.recordingDisallowedMessage,
                call.captureAlert?.let { alert -> captureAlertText(alert.kind, alert.peerName) },
            ).forEach { notice ->
                Text(notice, color = Color(0xFFFFB4AB), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
            // This is the user's own video request that the peer has not approved yet. While
            // connected it shows a cancel row, and it also marks video as pending in the action
            // grid.
            val pendingRequest = upgrade?.takeIf { !it.incoming && !it.approved }
            if (pendingRequest != null && call.state == CallState.CONNECTED) {
                Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Asking to switch to video…", color = Color.White, fontSize = 13.sp)
                    TextButton(
                        onClick = { viewModel.cancelVideoUpgrade(call.callId, pendingRequest.id) },
                        content = `ComposableSingletons$CallScreenKt`.cancelButtonText,
                    )
                }
            }
            // The weighted spacer takes all free height and pushes the sliders or controls to the
            // bottom.
            Spacer(modifier = Modifier.weight(1f))
            // While ringing, the first slider ends the call as DECLINED and the second answers
            // with audioOnly false. A video call also offers an audio-only answer below them. An
            // ended call shows neither sliders nor controls.
            if (call.state == CallState.INCOMING_RINGING) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    IncomingCallSlider(answer = false, onComplete = { manager.endCall(CallStatus.DECLINED) })
                    IncomingCallSlider(answer = true, onComplete = { onAnswer(false) })
                }
                if (call.mediaType == CallMediaType.AUDIO_VIDEO) {
                    TextButton(onClick = { onAnswer(true) }, content = `ComposableSingletons$CallScreenKt`.answerWithAudioButtonText)
                }
            } else if (call.state != CallState.ENDED) {
                // Most actions go straight to the manager. Stopping a screen share calls the
                // manager, but starting one goes through onShareScreen. A video request is wrapped
                // in withCamera, which is handed the request to run.
                CallActionGrid(
                    call = call,
                    audioOutput = audioOutput,
                    videoRequestPending = pendingRequest != null,
                    onSelectAudioOutput = manager::selectAudioOutput,
                    onToggleMute = manager::toggleMute,
                    onToggleScreenShare = { if (call.isScreenSharing) manager.toggleScreenShare() else onShareScreen() },
                    onToggleScreenAudio = manager::toggleScreenAudio,
                    onToggleHold = manager::toggleHold,
                    onToggleRemoteAudio = manager::toggleRemoteAudio,
                    onToggleRecord = manager::toggleRecord,
                    onSwitchCamera = manager::switchCamera,
                    onToggleBackgroundBlur = manager::toggleBackgroundBlur,
                    onToggleVideo = viewModel::toggleVideo,
                    onRequestVideo = { withCamera { viewModel.requestVideoUpgrade(call.callId) } },
                    onAddUser = onAddUser,
                    onEndCall = { manager.endCall() },
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // The peer asks to turn this voice call into a video call.
    val incomingRequest = upgrade?.takeIf { it.incoming && !it.approved }
    // Shown only for an unapproved incoming request on a connected call. Its dismiss request does
    // nothing, so tapping outside keeps it open until a button is chosen. Accepting runs inside
    // withCamera; declining answers at once.
    if (incomingRequest != null && call.state == CallState.CONNECTED) {
        AlertDialog(
            onDismissRequest = {},
            title = `ComposableSingletons$CallScreenKt`.switchToVideoTitle,
            text = { Text("${call.peerName} wants to switch this call to video.") },
            confirmButton = {
                TextButton(
                    onClick = { withCamera { viewModel.respondToVideoUpgrade(call.callId, incomingRequest.id, true) } },
                    content = `ComposableSingletons$CallScreenKt`.switchToVideoButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.respondToVideoUpgrade(call.callId, incomingRequest.id, false) },
                    content = `ComposableSingletons$CallScreenKt`.keepVoiceCallButtonText,
                )
            },
        )
    }
}

/** What the call is doing, in a few words; a connected call shows its running time. */
@Composable
private fun callStatusText(call: ActiveCallInfo): String {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts when connectedAt changes. While connectedAt is set, the loop refreshes now every
    // second, which recomposes the caller with new text. With connectedAt null the loop never
    // starts.
    LaunchedEffect(call.connectedAt) {
        while (call.connectedAt != null) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val video = call.mediaType == CallMediaType.AUDIO_VIDEO
    return when (call.state) {
        CallState.IDLE, CallState.OUTGOING_CALLING -> "Calling…"
        CallState.OUTGOING_RINGING -> "Ringing…"
        CallState.INCOMING_RINGING -> if (video) "Incoming video call" else "Incoming voice call"
        CallState.CONNECTING -> "Connecting…"
        CallState.ENDED -> "Call ended"
        CallState.CONNECTED -> when {
            call.isReconnecting -> "Reconnecting…"
            call.isOnHold -> "On hold"
            else -> {
                // Counts whole seconds since connecting, floored at zero if the clock reads
                // earlier than connectedAt; a missing connectedAt gives zero. For example, 125,000
                // ms gives 125 s, shown as "02:05". Minutes are not capped, so 3,725 s reads
                // "62:05".
                val seconds = ((now - (call.connectedAt ?: now)).coerceAtLeast(0L)) / 1000L
                "%02d:%02d".format(seconds / 60, seconds % 60)
            }
        }
    }
}

/**
 * Any kind other than "call_record" or "screen_record" falls through to the screenshot text.
 */
private fun captureAlertText(kind: String, peerName: String): String = when (kind) {
    "call_record" -> "$peerName recorded this call"
    "screen_record" -> "$peerName is recording the screen"
    else -> "$peerName took a screenshot"
}

/**
 * The two sides' video: one fills the screen, the other sits in a small window that can be dragged
 * and tapped to swap them.
 */
@Composable
private fun CallVideoLayer(call: ActiveCallInfo, egl: EglBase.Context, remote: VideoTrack?, local: VideoTrack?) {
    val context = LocalContext.current
    // The swap choice and drag position are keyed on the call id. A new call therefore starts with
    // the peer full screen and the small window at its starting corner.
    val isLocalMain = remember(call.callId) { mutableStateOf(false) }
    val pipOffsetX = remember(call.callId) { mutableFloatStateOf(0f) }
    val pipOffsetY = remember(call.callId) { mutableFloatStateOf(0f) }
    // The renderers and the ready flag are keyed on the EGL context, so a new context brings new
    // renderers for the effect below to initialise.
    val fullscreenRenderer = remember(egl) { SurfaceViewRenderer(context) }
    val pipRenderer = remember(egl) { SurfaceViewRenderer(context) }
    var ready by remember(egl) { mutableStateOf(false) }
    // While this side shares its screen the share fills the screen.
    val mainTrack = if (isLocalMain.value || call.isScreenSharing || remote == null) local else remote
    val pipTrack = if (mainTrack === local) remote else local

    // Initialisation is wrapped so that any failure leaves ready false, and the layer then draws
    // nothing. The small renderer is a media overlay so its surface draws above the full-screen
    // one. RendererDisposable receives both renderers and a lambda that removes them from the
    // tracks this effect saw.
    DisposableEffect(egl) {
        ready = runCatching {
            fullscreenRenderer.init(egl, null)
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            pipRenderer.init(egl, null)
            pipRenderer.setZOrderMediaOverlay(true)
        }.isSuccess
        RendererDisposable(
            onDetachRenderers = {
                runCatching { remote?.removeSink(fullscreenRenderer); remote?.removeSink(pipRenderer) }
                runCatching { local?.removeSink(fullscreenRenderer); local?.removeSink(pipRenderer) }
            },
            fullscreenRenderer = fullscreenRenderer,
            pipRenderer = pipRenderer,
        )
    }
    // Runs once the renderers are ready and again whenever the tracks change or swap. Its dispose
    // removes the previous pair's sinks before the next run adds new ones, so an old track stops
    // feeding a renderer it no longer owns. Own camera video is mirrored; a shared screen is not.
    DisposableEffect(ready, mainTrack, pipTrack) {
        if (ready) {
            fullscreenRenderer.setMirror(mainTrack === local && !call.isScreenSharing)
            pipRenderer.setMirror(pipTrack === local)
            runCatching { mainTrack?.addSink(fullscreenRenderer) }
            runCatching { pipTrack?.addSink(pipRenderer) }
        }
        onDispose {
            runCatching { mainTrack?.removeSink(fullscreenRenderer) }
            runCatching { pipTrack?.removeSink(pipRenderer) }
        }
    }
    if (!ready) return

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The factory returns the remembered renderer, so the same view stays in place across
        // recompositions.
        AndroidView(factory = { fullscreenRenderer }, modifier = Modifier.fillMaxSize())
        if (pipTrack != null) {
            val density = LocalDensity.current
            val pipWidth = 110.dp
            val pipHeight = 160.dp
            // The small window starts at the top end and stays inside the screen.
            val minX = with(density) { -(maxWidth - pipWidth - 32.dp).coerceAtLeast(0.dp).toPx() }
            val maxY = with(density) { (maxHeight - pipHeight - 32.dp).coerceAtLeast(0.dp).toPx() }
            // Re-runs when the limits change, such as on rotation, and hands the new limits and
            // both offset states to clampPipOffsets.
            LaunchedEffect(minX, maxY) { clampPipOffsets(minX, 0f, 0f, maxY, pipOffsetX, pipOffsetY) }
            // The pointer input restarts with the call and the limits. PipDragHandler gets those
            // limits, the swap state and both offsets.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .offset { IntOffset(pipOffsetX.floatValue.roundToInt(), pipOffsetY.floatValue.roundToInt()) }
                    .size(pipWidth, pipHeight)
                    .clip(RoundedCornerShape(12.dp))
                    .pointerInput(call.callId, minX, maxY, block = PipDragHandler(call, minX, 0f, 0f, maxY, isLocalMain, pipOffsetX, pipOffsetY)),
            ) {
                AndroidView(factory = { pipRenderer }, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
