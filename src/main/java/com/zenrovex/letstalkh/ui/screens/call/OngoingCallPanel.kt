/*
 * Draws an ongoing-call panel that either floats as a draggable card anchored top-end or, in
 * picture-in-picture, fills the window on black. OngoingCallPanel sizes the card by whether video
 * is on and keeps drag offsets in remembered state, clamped to the container. It shows a video
 * surface or the first letter of the name. Tapping the card calls onExpand, and the name, status,
 * mute and end controls appear only outside PiP. CallVideoSurface attaches a WebRTC track to a
 * CallPipVideoView, rebuilding it when the EGL context or track changes, and shows a text fallback
 * if setup throws.
 */
package com.zenrovex.letstalkh.ui.screens.call

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@Composable
fun OngoingCallPanel(
    callId: String,
    name: String,
    status: String,
    track: VideoTrack?,
    egl: EglBase.Context?,
    video: Boolean,
    inPip: Boolean,
    muted: Boolean,
    onMute: () -> Unit,
    onExpand: () -> Unit,
    onEnd: () -> Unit,
) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(if (inPip) Modifier.background(Color.Black) else Modifier.systemBarsPadding()),
    ) {
        val density = LocalDensity.current
        // Offsets are remembered per callId, so a new call starts at the anchor corner with zero
        // offset.
        val panelX = remember(callId) { mutableFloatStateOf(0f) }
        val panelY = remember(callId) { mutableFloatStateOf(0f) }
        val panelWidth = if (video) 180.dp else 240.dp
        val panelHeight = if (video) 250.dp else 112.dp
        // The panel is anchored top-end, so horizontal drag offsets are zero or negative, limited
        // to [-maxRight, 0]. The lower limit of zero keeps that range valid when the container is
        // narrower than the panel. For example, a 400dp-wide area with a 180dp video panel and 16dp
        // of side padding allows 204dp of leftward travel, converted to pixels.
        val maxRight = with(density) { (maxWidth - panelWidth - 16.dp).coerceAtLeast(0.dp).toPx() }
        // Vertical offsets grow downward, so the range is [0, maxDown]. For example, a 700dp-tall
        // area with a 112dp audio panel allows 572dp of travel.
        val maxDown = with(density) { (maxHeight - panelHeight - 16.dp).coerceAtLeast(0.dp).toPx() }

        // The offset is clamped again when read, so a stored offset that a smaller container has
        // made out of range still draws inside. pointerInput is keyed on the limits, so a size
        // change restarts the drag detector with current bounds.
        Column(
            Modifier
                .then(
                    // The floating panel is anchored top-end; drag offsets keep it inside the available area.
                    if (inPip) Modifier.fillMaxSize() else Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .offset { IntOffset(panelX.floatValue.coerceIn(-maxRight, 0f).roundToInt(), panelY.floatValue.coerceIn(0f, maxDown).roundToInt()) }
                        .width(panelWidth)
                        .height(panelHeight)
                        .pointerInput(callId, maxRight, maxDown) {
                            // Each delta is clamped as it is added, so the stored offset never
                            // runs past an edge and dragging back moves the panel at once.
                            // Consuming the change marks the drag as handled for other pointer
                            // handlers on the panel.
                            detectDragGestures { change, amount ->
                                change.consume()
                                panelX.floatValue = (panelX.floatValue + amount.x).coerceIn(-maxRight, 0f)
                                panelY.floatValue = (panelY.floatValue + amount.y).coerceIn(0f, maxDown)
                            }
                        }
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = onExpand),
                )
                .background(Color(0xFF202124)),
        ) {
            // The video area takes weight 1f, so it fills whatever height the name and control
            // rows leave, or the whole column in PiP.
            if (video) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The surface needs both a track and an EGL context. Otherwise the first
                    // character of the name stands in, which is empty text when the name is empty.
                    if (track != null && egl != null) {
                        CallVideoSurface(track = track, egl = egl, modifier = Modifier.fillMaxSize())
                    } else {
                        Text(name.take(1), color = Color.White, style = MaterialTheme.typography.displaySmall)
                    }
                }
            }
            // In PiP without video, the column shows only its dark background.
            if (!inPip) {
                Text(name, color = Color.White, maxLines = 1, modifier = Modifier.padding(start = 12.dp, top = 8.dp))
                Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(status, color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                    IconButton(onClick = onMute) {
                        Icon(if (muted) Icons.Default.MicOff else Icons.Default.Mic, "Mute microphone", tint = Color.White)
                    }
                    IconButton(onClick = onEnd) {
                        Icon(Icons.Default.CallEnd, "End call", tint = Color.White)
                    }
                }
            }
        }
    }
}

@Composable
fun CallVideoSurface(track: VideoTrack, egl: EglBase.Context, modifier: Modifier = Modifier) {
    val appContext = LocalContext.current
    // Keying on the native EGL context and the track discards the remembered view and flag
    // whenever either changes. The effect's onDispose then detaches and releases the old view.
    key(egl.nativeEglContext, track) {
        val videoView = remember { CallPipVideoView(appContext) }
        val available = remember { mutableStateOf(false) }
        DisposableEffect(videoView) {
            // Setup is wrapped in runCatching so a failure only logs and shows the fallback. If
            // initialize succeeds but addSink throws, the surface is still treated as unavailable.
            val ready = runCatching {
                videoView.initialize(egl)
                track.addSink(videoView)
            }
            ready.exceptionOrNull()?.let { Log.w("CallVideoSurface", "Video surface unavailable", it) }
            // This flag is set only after the effect runs, so the first composition of each key
            // shows the "Video unavailable" box until recomposition.
            available.value = ready.isSuccess
            onDispose {
                // Both cleanup calls are guarded because setup may have failed before the sink was
                // added.
                runCatching { track.removeSink(videoView) }
                runCatching { videoView.release() }
            }
        }
        // The factory returns the remembered view rather than building a new one, so the view
        // attached to the track is the one shown.
        if (available.value) AndroidView(factory = { videoView }, modifier = modifier) else Box(
            modifier = modifier.background(Color.Black),
            contentAlignment = Alignment.Center,
        ) { Text("Video unavailable", color = Color.White) }
    }
}
