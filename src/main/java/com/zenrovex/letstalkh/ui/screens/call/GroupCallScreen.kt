/*
 * Draws a full-screen overlay for the group call session that GroupCallManager publishes, and
 * draws nothing while that session is null. For an incoming call that hasn't been joined, the Join
 * button first runs a permission request. Its callback checks the grants again and only then calls
 * manager.accept(). Once the call is joined and the manager has an engine, a grid of
 * GroupVideoTile views and a row of controls that call the manager's methods take over. Each tile
 * attaches a WebRTC renderer to its track and detaches it when the view is released.
 */
package com.zenrovex.letstalkh.ui.screens.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.call.GroupCallManager
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun GroupCallOverlay(manager: GroupCallManager, onMinimize: () -> Unit = {}, onAddPeople: (() -> Unit)? = null) {
    val session by manager.session.collectAsStateWithLifecycle()
    val active = session ?: return
    val engine = manager.engine
    // Keyed on the session id, so a new session starts with no leftover permission message.
    val error = remember(active.id) { mutableStateOf<String?>(null) }
    // Holds the id of the session whose Join was tapped, letting the launcher callback tell
    // whether that same call is still showing.
    val pending = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The result map is ignored and each permission is checked again with checkSelfPermission, so
    // permissions granted earlier also count.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        val id = pending.value ?: return@rememberLauncherForActivityResult
        pending.value = null
        // If the call ended or another session replaced it while the dialog was open, the result
        // is dropped so accept() can't join a different call.
        if (manager.session.value?.id != id) return@rememberLauncherForActivityResult
        // Mirrors the array passed to launch at the Join button: camera is required only for video
        // calls.
        val needed = if (active.video) listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else listOf(Manifest.permission.RECORD_AUDIO)
        val missing = needed.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) { error.value = "Allow microphone${if (active.video) " and camera" else ""} permission to join this call."; return@rememberLauncherForActivityResult }
        error.value = null
        manager.accept()
    }
    // Back minimizes the overlay and leaves the call running.
    BackHandler(onBack = onMinimize)
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF202124), contentColor = Color.White) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            TextButton(onClick = onMinimize) { Text("Minimize") }
            Text(active.name, style = MaterialTheme.typography.titleLarge)
            // The count adds one for the local user; three remote participants read "4 / 8".
            Text(
                if (active.incoming && !active.joined) "Incoming ${if (active.privateConference) "conference" else "group"} ${if (active.video) "video" else "voice"} call"
                else "${active.participants.size + 1} / 8 participants · Encrypted",
                Modifier.padding(8.dp)
            )
            // Local permission errors and the session's own error can both show, one above the
            // other.
            error.value?.let { Text(it, Modifier.padding(12.dp), color = Color(0xFFFFB4AB)) }
            active.error?.let { Text(it, Modifier.padding(12.dp), color = Color(0xFFFFB4AB)) }
            // Without an engine there is no EGL context for the renderers, so the grid waits for
            // both conditions; the Spacer in the else branch keeps the buttons at the bottom.
            if (active.joined && engine != null) {
                LazyVerticalGrid(
                    GridCells.Fixed(if (active.participants.isEmpty()) 1 else 2),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item(key = "self") {
                        // Passing null while the camera is off makes the tile show the initial
                        // instead of a frozen frame; only the local tile is mirrored.
                        GroupVideoTile("You", if (active.camera) active.localVideo else null, engine.egl.eglBaseContext, true, if (active.muted) "Muted" else "")
                    }
                    // Keying by participant id keeps each tile's renderer attached to the same
                    // person when the list changes order.
                    items(active.participants, key = { it.id }) { participant ->
                        GroupVideoTile(participant.name, participant.video, engine.egl.eglBaseContext, false, participant.status)
                    }
                }
                if (active.participants.isEmpty()) Text("Waiting for members to join…", Modifier.padding(12.dp))
                Row(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    IconButton(onClick = manager::mute) { Icon(if (active.muted) Icons.Filled.MicOff else Icons.Filled.Mic, "Mute microphone", tint = if (active.muted) Color.Red else Color.White) }
                    IconButton(onClick = manager::speaker) { Icon(if (active.speaker) Icons.Filled.VolumeUp else Icons.Filled.VolumeDown, "Speaker", tint = Color.White) }
                    if (active.video) {
                        IconButton(onClick = manager::camera) { Icon(if (active.camera) Icons.Filled.Videocam else Icons.Filled.VideocamOff, "Camera", tint = Color.White) }
                        IconButton(onClick = manager::switchCamera) { Text("⇄", style = MaterialTheme.typography.headlineSmall) }
                    }
                    // The add button needs a callback, hosting by this user, and room below eight;
                    // seven remote participants plus self hides it.
                    if (onAddPeople != null && active.hostedByMe && active.participants.size + 1 < 8) {
                        IconButton(onClick = onAddPeople) { Text("＋", style = MaterialTheme.typography.headlineSmall) }
                    }
                }
            } else Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // A session error hides Join, leaving only the Close button.
                if (active.incoming && !active.joined && active.error == null) Button({
                    // The id is stored before launch so the callback can match it.
                    pending.value = active.id
                    launcher.launch(if (active.video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF258C50))) { Text("Join") }
                // incomingDismiss is true only when turning down a call that was never joined.
                Button({ manager.leave(incomingDismiss = active.incoming && !active.joined) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFBF0D08))) {
                    // An error takes priority for the label, then joined state picks Leave over
                    // Decline.
                    Icon(Icons.Filled.CallEnd, contentDescription = null); Spacer(Modifier.width(8.dp)); Text(if (active.error != null) "Close" else if (active.joined) "Leave" else "Decline")
                }
            }
        }
    }
}

/**
 * Renders one 240dp participant tile: a live WebRTC view when a track is given, otherwise the
 * name's first letter, with the name and a status line below.
 */
@Composable
private fun GroupVideoTile(name: String, track: VideoTrack?, egl: EglBase.Context, mirror: Boolean, status: String) {
    Column(
        modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF35363A)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // An empty name gives an empty placeholder, since take(1) returns an empty string.
            if (track == null) Text(name.take(1).uppercase(), style = MaterialTheme.typography.displayMedium)
            else key(track) {
                AndroidView(factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // Sharing the engine's EGL context lets the renderer draw frames decoded
                        // in that context; no renderer events are observed.
                        init(egl, null)
                        setMirror(mirror)
                        // Aspect fit letterboxes rather than cropping inside the fixed-height
                        // tile.
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                        track.addSink(this)
                    }
                }, modifier = Modifier.fillMaxSize(), onRelease = { renderer ->
                    runCatching { track.removeSink(renderer) }
                    renderer.release()
                })
            }
        }
        Text(name, maxLines = 1)
        Text(status, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(bottom = 8.dp))
    }
}
