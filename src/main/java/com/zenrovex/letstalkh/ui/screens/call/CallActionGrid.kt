/*
 * Draws the in-call control panel: an optional top row with a record button and an overflow menu,
 * then two rows of four round controls. CallActionGrid turns the fields of ActiveCallInfo into a
 * few availability flags and wires each control to a caller-supplied lambda. The only state kept
 * here is whether a dialog is open; every call action goes through those callbacks. GridButton
 * gives each control its circular, dimmable, accessible frame, while ControlGlyph and FigmaControl
 * draw what goes inside it. The audio-output picker and the overflow menu both list their choices
 * in CallOptionsDialog.
 */
package com.zenrovex.letstalkh.ui.screens.call

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.call.ActiveCallInfo
import com.zenrovex.letstalkh.call.CallAudioOutputKind
import com.zenrovex.letstalkh.call.CallAudioOutputState
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import kotlin.comparisons.minOf
import kotlin.ranges.coerceIn

/**
 * Lays out the call controls so they fit the available width, and picks each slot's control by
 * media type. Audio calls get hold and remote-silence buttons. Video calls get camera switch and
 * blur in those slots, and hold and silence move into the overflow dialog. Buttons that cannot act
 * in the current call state stay visible but are disabled.
 */
@Composable
fun CallActionGrid(
    call: ActiveCallInfo,
    audioOutput: CallAudioOutputState,
    videoRequestPending: Boolean,
    onSelectAudioOutput: (Int) -> Unit,
    onToggleMute: () -> Unit,
    onToggleScreenShare: () -> Unit,
    onToggleScreenAudio: () -> Unit,
    onToggleHold: () -> Unit,
    onToggleRemoteAudio: () -> Unit,
    onToggleRecord: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleBackgroundBlur: () -> Unit,
    onToggleVideo: () -> Unit,
    onRequestVideo: () -> Unit,
    onAddUser: () -> Unit,
    onEndCall: () -> Unit,
) {
    // Each flag narrows the one before it. For example, a connected call on hold gives isLive
    // false, so canUseVideo and videoOn are also false, even when call.isVideoOn is true.
    val isVideoCall = call.mediaType == CallMediaType.AUDIO_VIDEO
    val isConnected = call.state == CallState.CONNECTED
    val isLive = isConnected && !call.isOnHold && !call.isReconnecting
    val canUseVideo = isLive && !call.isScreenSharing
    val videoOn = canUseVideo && call.isVideoOn
    // Keyed on callId, so an overflow dialog left open is closed when a different call is shown.
    var showMoreOptions by remember(call.callId) { mutableStateOf(false) }
    BoxWithConstraints {
        // Buttons are capped at 48dp but shrink so four of them fit. A maxWidth of 300dp gives
        // 48dp; a maxWidth of 160dp gives 40dp.
        val buttonSize = minOf(48.dp, maxWidth / 4f)
        // The gap is the leftover width split across three gaps, clamped to 0–22dp. At 300dp: (300
        // − 192) / 3 = 36, which clamps to 22. At 160dp: (160 − 160) / 3 = 0.
        val spacing = ((maxWidth - (buttonSize * 4)) / 3).coerceIn(0.dp, 22.dp)

        Column(
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (isConnected) {
                // The row is given the exact width of the four-button grid below it, so its
                // start-aligned controls line up with the grid's left edge.
                Row(
                    modifier = Modifier.width((buttonSize * 4) + spacing * 3),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RecordControlButton(
                        call.isRecording,
                        onToggleRecord,
                    )
                    // The overflow button appears only when the dialog would have at least one
                    // entry: the video-call items, or the device-audio item. Device audio needs
                    // screen sharing and Android 10 (API 29) or later.
                    if (isVideoCall || (call.isScreenSharing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                        GridButton(
                            size = buttonSize,
                            description = "More call controls",
                            onClick = { showMoreOptions = true },
                        ) {
                            Icon(
                                imageVector = Icons.Default.MoreHoriz,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = Color.White.copy(alpha = 0.88f),
                            )
                        }
                        // AlertDialog shows in its own window, so declaring it inside this Row
                        // does not affect the layout.
                        if (showMoreOptions) {
                            CallOptionsDialog(
                                title = "Call controls",
                                onDismiss = { showMoreOptions = false },
                            ) {
                                // Hold and remote-audio silencing live here for video calls,
                                // because their grid slots hold camera switch and blur instead.
                                if (isVideoCall) {
                                    DropdownMenuItem(
                                        text = { Text(if (call.isOnHold) "Resume call" else "Hold call") },
                                        onClick = {
                                            showMoreOptions = false
                                            onToggleHold()
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                if (call.isRemoteAudioMuted) "Restore call audio"
                                                else "Silence call audio",
                                            )
                                        },
                                        onClick = {
                                            showMoreOptions = false
                                            onToggleRemoteAudio()
                                        },
                                    )
                                }
                                // This item uses the same condition as the overflow button's
                                // second case. It stays listed but is disabled while the call is
                                // on hold.
                                if (call.isScreenSharing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                if (call.isScreenAudioEnabled) "Stop sharing device audio"
                                                else "Share device audio",
                                            )
                                        },
                                        enabled = !call.isOnHold,
                                        onClick = {
                                            showMoreOptions = false
                                            onToggleScreenAudio()
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // While muted, the button shows a red Mic glyph, which signals the state and
                // offers unmuting. Otherwise it shows the mute artwork.
                GridButton(
                    size = buttonSize,
                    description = if (call.isMuted) "Unmute microphone" else "Mute microphone",
                    onClick = onToggleMute,
                ) {
                    if (call.isMuted) {
                        ControlGlyph(Icons.Default.Mic, active = true)
                    } else {
                        FigmaControl(R.raw.call_grid_mute)
                    }
                }

                AudioOutputButton(
                    size = buttonSize,
                    state = audioOutput,
                    onSelect = onSelectAudioOutput,
                )

                // Enabled while sharing even if the call is no longer live, so sharing can always
                // be stopped.
                GridButton(
                    size = buttonSize,
                    description = if (call.isScreenSharing) "Stop sharing" else "Share screen",
                    enabled = call.isScreenSharing || isLive,
                    onClick = onToggleScreenShare,
                ) {
                    FigmaControl(
                        if (call.isScreenSharing) R.raw.call_grid_stop_share
                        else R.raw.call_grid_share,
                    )
                }

                // Fourth slot of the first row: camera switch for video calls, hold for audio
                // calls.
                if (isVideoCall) {
                    GridButton(
                        size = buttonSize,
                        description = "Switch camera",
                        enabled = videoOn,
                        onClick = onSwitchCamera,
                    ) {
                        Icon(
                            imageVector = Icons.Default.FlipCameraAndroid,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                } else {
                    // Enabled whenever connected, not only when live, so a held call can be
                    // resumed.
                    GridButton(
                        size = buttonSize,
                        description = if (call.isOnHold) "Resume call" else "Hold call",
                        enabled = isConnected,
                        onClick = onToggleHold,
                    ) {
                        ControlGlyph(
                            icon = if (call.isOnHold) Icons.Default.PlayArrow else Icons.Default.Pause,
                            active = call.isOnHold,
                        )
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // Add-user entry point. It is only usable once the call is connected.
                GridButton(
                    size = buttonSize,
                    description = "Group calls",
                    enabled = isConnected,
                    onClick = onAddUser,
                ) {
                    FigmaControl(R.raw.call_grid_add)
                }

                // Second slot of the bottom row: background blur for video calls, remote-audio
                // silencing for audio calls.
                if (isVideoCall) {
                    GridButton(
                        size = buttonSize,
                        description = if (call.isBackgroundBlurEnabled) "Turn off background blur" else "Blur background",
                        enabled = videoOn,
                        onClick = onToggleBackgroundBlur,
                    ) {
                        FigmaControl(R.raw.call_grid_blur)
                        // A small red dot in the top-end corner marks blur as on. GridButton's
                        // content scope is a BoxScope, which makes align available.
                        if (call.isBackgroundBlurEnabled) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .align(Alignment.TopEnd)
                                    .clip(CircleShape)
                                    .background(ControlActive),
                            )
                        }
                    }
                } else {
                    GridButton(
                        size = buttonSize,
                        description = if (call.isRemoteAudioMuted) "Restore call audio" else "Silence call audio",
                        enabled = isConnected,
                        onClick = onToggleRemoteAudio,
                    ) {
                        ControlGlyph(
                            icon = if (call.isRemoteAudioMuted) Icons.Default.VolumeOff else Icons.Default.Hearing,
                            active = call.isRemoteAudioMuted,
                        )
                    }
                }

                // For audio calls the button asks to upgrade to video; for video calls it toggles
                // the camera.
                val videoLabel = when {
                    !isVideoCall -> "Switch to video"
                    call.isVideoOn -> "Turn camera off"
                    else -> "Turn camera on"
                }
                // For video calls, a camera that is already on can be turned off even while held
                // or reconnecting. For example, on hold with the camera on gives true; on hold
                // with the camera off gives false. For audio calls, a request needs a live call,
                // no local or remote screen share, and no request already pending.
                val videoButtonActive = if (isVideoCall) {
                    isConnected && !call.isScreenSharing && (call.isVideoOn || canUseVideo)
                } else {
                    canUseVideo && !call.isRemoteScreenSharing && !videoRequestPending
                }
                GridButton(
                    size = buttonSize,
                    description = videoLabel,
                    enabled = videoButtonActive,
                    onClick = if (isVideoCall) onToggleVideo else onRequestVideo,
                ) {
                    // Children of the button's Box are stacked, so the camera artwork is drawn on
                    // top of the 40dp surface circle.
                    if (isVideoCall && !call.isVideoOn) {
                        ControlGlyph(Icons.Default.VideocamOff)
                    } else {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(ControlSurface),
                        )
                        FigmaControl(
                            R.raw.call_grid_camera,
                            width = 20.857.dp,
                            height = 14.dp,
                        )
                    }
                }

                // Never disabled, so the call can be ended from any state.
                GridButton(
                    size = buttonSize,
                    description = "End call",
                    onClick = onEndCall,
                ) {
                    Icon(
                        imageVector = Icons.Default.CallEnd,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Shows the current audio route and opens a list of routes to choose from. The chosen option's id
 * is passed to onSelect; this composable never changes selectedId itself.
 */
@Composable
private fun AudioOutputButton(
    size: Dp,
    state: CallAudioOutputState,
    onSelect: (Int) -> Unit,
) {
    // Not keyed on anything, so an open picker stays open across changes to state.
    var expanded by remember { mutableStateOf(false) }
    // This is null when selectedId matches no available entry. The button then shows the speaker
    // artwork and exposes no state description.
    val selected = state.available.firstOrNull { it.id == state.selectedId }
    GridButton(
        size = size,
        description = "Audio output",
        enabled = state.available.isNotEmpty(),
        state = selected?.label,
        onClick = { expanded = true },
    ) {
        // Bluetooth and wired routes get their own glyphs; any other kind, or no selection, falls
        // back to the speaker artwork.
        when (selected?.kind) {
            CallAudioOutputKind.BLUETOOTH -> ControlGlyph(Icons.Default.BluetoothAudio)
            CallAudioOutputKind.WIRED -> ControlGlyph(Icons.Default.Headset)
            else -> FigmaControl(R.raw.call_grid_speaker)
        }
    }
    // Rechecks that the list is non-empty so the dialog is not shown without options. expanded
    // itself stays true until it is dismissed or an option is chosen.
    if (expanded && state.available.isNotEmpty()) {
        CallOptionsDialog(
            title = "Audio output",
            onDismiss = { expanded = false },
        ) {
            // Bluetooth entries get a prefix unless their label is exactly "Bluetooth". For
            // example, "Car kit" becomes "Bluetooth · Car kit", while "Bluetooth" stays as it is.
            state.available.forEach { option ->
                val label = if (
                    option.kind == CallAudioOutputKind.BLUETOOTH &&
                    option.label != "Bluetooth"
                ) {
                    "Bluetooth · ${option.label}"
                } else {
                    option.label
                }
                // A "Connecting…" suffix marks the route named by connectingId. The check mark
                // follows selectedId, so one route can show as connecting while another still
                // shows as selected.
                DropdownMenuItem(
                    text = {
                        Text(
                            if (state.connectingId == option.id) {
                                "$label · Connecting…"
                            } else {
                                label
                            },
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelect(option.id)
                    },
                    trailingIcon = if (state.selectedId == option.id) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/**
 * A choice dialog whose only button is Cancel. Each entry inside options must close the dialog
 * itself, as every caller here does by clearing its flag before running the action.
 */
@Composable
private fun CallOptionsDialog(
    title: String,
    onDismiss: () -> Unit,
    options: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                options()
            }
        },
    )
}

/**
 * Circular touch target shared by the grid controls. When disabled, it is drawn at half opacity
 * and ignores clicks, but keeps its description for accessibility services.
 */
@Composable
private fun GridButton(
    size: Dp,
    description: String,
    enabled: Boolean = true,
    state: String? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = description
                // A state description is set only when one is given; the audio-output button uses
                // it to announce the selected route.
                state?.let { stateDescription = it }
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** Starts or stops the call recording; red while a recording runs. */
@Composable
private fun RecordControlButton(isRecording: Boolean, onToggleRecord: () -> Unit) {
    // Fixed at 40dp rather than the grid's computed size, so it does not shrink on narrow layouts.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (isRecording) ControlActive else ControlSurface)
            .clickable(role = Role.Button, onClick = onToggleRecord)
            .semantics { contentDescription = if (isRecording) "Stop recording" else "Record call" },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.recordcall),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * A 40dp circle with a 20dp icon. When active, it is a red circle with a white icon; otherwise a
 * translucent white circle with a black icon.
 */
@Composable
fun ControlGlyph(icon: ImageVector, active: Boolean = false) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (active) ControlActive else ControlSurface),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (active) Color.White else Color.Black,
        )
    }
}

/**
 * Loads a raw resource through Coil with the SVG decoder, and draws it at 40×40dp unless a size is
 * given. The request is remembered per resource and context, so it is not rebuilt on every
 * recomposition.
 */
@Composable
internal fun FigmaControl(resource: Int, width: Dp = 40.dp, height: Dp = 40.dp) {
    val context = LocalContext.current
    val request = remember(resource, context) {
        ImageRequest.Builder(context)
            .data(resource)
            .decoderFactory(SvgDecoder.Factory())
            .build()
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier.size(width, height),
    )
}

/**
 * Translucent white surface for idle controls; ControlActive is the red used for active states,
 * the recording state and the blur dot.
 */
private val ControlSurface = Color.White.copy(alpha = 0.70f)
private val ControlActive = Color(0xFFB80F0A)
