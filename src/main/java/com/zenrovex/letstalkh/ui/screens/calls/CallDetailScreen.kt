/*
 * Shows the call details for one peer or group: a header with avatar, name and the chat and call
 * buttons, then a list of saved call recordings, then the call history grouped under date labels.
 * Screen data comes from CallDetailViewModel's uiState. Local remembered state decides which
 * overlay is open: clear-history confirmation, recording playback, delete confirmation or share
 * confirmation. Recording files are re-read on the IO dispatcher whenever the peer or its set of
 * call ids changes. Playback builds an ExoPlayer whose reads go through CallRecordingDataSource,
 * and the player is released when the playback dialog leaves composition.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CallMade
import androidx.compose.material.icons.outlined.CallReceived
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.zenrovex.letstalkh.call.CallRecordingDataSource
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Navigation is left to the caller through the callbacks. Chat callbacks receive state.peerId,
 * while call callbacks receive state.callPeerId. The view model is obtained through Hilt unless
 * one is passed in.
 */
@Composable
fun CallDetailScreen(
    onBack: () -> Unit,
    onNavigateToChat: (peerId: String) -> Unit,
    onStartVoiceCall: (callPeerId: String, displayName: String) -> Unit,
    onStartVideoCall: (callPeerId: String, displayName: String) -> Unit,
    onStartGroupCall: (groupId: String, withVideo: Boolean) -> Unit,
    onNavigateToGroupChat: (groupId: String) -> Unit,
    viewModel: CallDetailViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen does not react to updates while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Counts missed entries across every date group. For example, if there are 2 missed calls and
    // a third missed call arrives while the screen is open, the count becomes 3 and the effect
    // below restarts.
    val missedCount = state.groupedHistory.values.flatten().count { it.isMissed }
    // While this screen is resumed, mark missed calls as read; re-runs when the missed count changes.
    LifecycleResumeEffect(missedCount) {
        viewModel.markMissedRead()
        // LifecycleResumeEffect requires a pause/dispose block. It is empty because marking calls
        // as read needs no undo.
        onPauseOrDispose {}
    }
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value shows the delete confirmation for that recording. pendingShare works the
    // same way for the share confirmation.
    var pendingDelete by remember { mutableStateOf<CallRecordingItem?>(null) }
    var pendingShare by remember { mutableStateOf<CallRecordingItem?>(null) }
    // Keyed on peerId, so switching to another peer resets this to an empty list before the
    // LaunchedEffect below fills it again. Old peer's recordings never show under the new header.
    var callRecordings by remember(state.peerId) { mutableStateOf<List<CallRecordingItem>>(emptyList()) }
    // When this is non-null, the full-screen player dialog is shown for that recording.
    var playing by remember { mutableStateOf<CallRecordingItem?>(null) }

    // Overflow menu + confirmation for clearing this peer's call history.
    var showMenu by remember { mutableStateOf(false) }
    // Set from the overflow menu. The dialog stays up until the user confirms, cancels or
    // dismisses it.
    var showClearDialog by remember { mutableStateOf(false) }
    // clearHistory is called without waiting for it, and the dialog closes straight away. The
    // history list updates only when uiState emits again.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("Clear call history") },
            text = {
                val who = state.displayName.ifBlank { state.peerId }
                Text("Remove voice and video call history with $who from this device?")
            },
            confirmButton = {
                TextButton(onClick = { viewModel.clearHistory(); showClearDialog = false }) {
                    Text("Clear", color = AppColors.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("Cancel") }
            },
        )
    }

    // Re-read recording files whenever the peer or its call ids change.
    val peerId = state.peerId
    // Collected into a Set so LaunchedEffect compares keys by content. A recomposition that
    // produces the same ids in any order does not reload the files, but a new or removed call
    // does.
    val callIds = state.groupedHistory.values.flatten().map { it.callId }.toSet()
    LaunchedEffect(peerId, callIds) {
        // The file scan runs on the IO dispatcher, and the result is assigned back on the
        // composition's dispatcher. If the keys change mid-load, the effect is cancelled and
        // withContext discards the stale result instead of assigning it.
        callRecordings = withContext(Dispatchers.IO) { loadCallRecordings(appContext, callIds) }
    }

    // Setting usePlatformDefaultWidth to false lets the black player box fill the whole screen
    // rather than the platform's default dialog width.
    playing?.let { recording ->
        Dialog(
            onDismissRequest = { playing = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // The file path is wrapped as a file Uri. It is remembered per recording, so the
                // player below is rebuilt only when a different recording is opened.
                val mediaUri = remember(recording) { Uri.fromFile(recording.file) }
                // Each data source the factory creates is a new CallRecordingDataSource built with
                // the app context. prepare plus playWhenReady makes playback start as soon as
                // enough data is buffered, with no tap needed.
                val exoPlayer = remember(mediaUri) {
                    ExoPlayer.Builder(appContext)
                        .setMediaSourceFactory(
                            DefaultMediaSourceFactory(DataSource.Factory { CallRecordingDataSource(appContext) }),
                        )
                        .build()
                        .also { p ->
                            p.setMediaItem(MediaItem.fromUri(mediaUri))
                            p.prepare()
                            p.playWhenReady = true
                        }
                }
                // Releases the player when the dialog leaves composition (playing set to null) or
                // when a new player replaces this one. Without it, the decoder and audio output
                // would stay held and audio could keep playing.
                DisposableEffect(exoPlayer) { onDispose { exoPlayer.release() } }
                // The factory runs once per view, so the player is attached only at creation.
                // useController shows the standard play, pause and seek controls.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            player = exoPlayer
                            useController = true
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Drawn over the PlayerView at the top-left. Clearing playing removes the dialog,
                // which triggers the release above.
                IconButton(
                    onClick = { playing = null },
                    modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }

    // pendingDelete is cleared first so the dialog closes at once. The coroutine then waits for
    // deleteCallRecording and removes the first list element equal to the recording. The scope
    // belongs to this composition, so leaving the screen cancels any pending work.
    pendingDelete?.let { recording ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete recording?") },
            text = { Text("This encrypted recording will be removed from this device.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        scope.launch { deleteCallRecording(appContext, recording); callRecordings = callRecordings - recording }
                    },
                ) { Text("Delete", color = Color(0xFFC62828)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }

    // Sharing hands a decrypted copy to another app, so it is confirmed first.
    pendingShare?.let { recording ->
        AlertDialog(
            onDismissRequest = { pendingShare = null },
            title = CallDetailScreenSingletons.shareRecordingTitle,
            text = CallDetailScreenSingletons.shareRecordingWarningText,
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingShare = null
                        scope.launch { shareCallRecording(appContext, recording) }
                    },
                    content = CallDetailScreenSingletons.shareButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingShare = null }, content = CallDetailScreenSingletons.cancelShareButtonText)
            },
        )
    }

    // The top bar holds the back button and an overflow menu whose only entry opens the
    // clear-history confirmation.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Call Info", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Disabled when there is no history, so the clear dialog cannot be opened
                        // with nothing to clear.
                        DropdownMenuItem(
                            text = { Text("Clear call history") },
                            onClick = { showMenu = false; showClearDialog = true },
                            enabled = state.groupedHistory.isNotEmpty(),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface),
            )
        },
        containerColor = AppColors.surface,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Header block: avatar, name, secondary identifier and the three action buttons,
            // centred above the lists.
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // viewPhotoOnTap is passed as true. What tapping does is decided inside
                // ContactAvatar.
                ContactAvatar(
                    profilePicUrl = state.profilePicUrl,
                    displayName = state.displayName,
                    backgroundColor = AppColors.soft,
                    contentColor = AppColors.accent,
                    size = 100.dp,
                    viewPhotoOnTap = true,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Falls back to peerId when displayName is blank, so the header is never empty
                // while a peer id exists.
                Text(
                    text = state.displayName.ifBlank { state.peerId },
                    color = AppColors.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Shows peerPin, or peerId when the pin is blank. If the pin is missing, the same
                // id can appear on both lines.
                Text(
                    text = state.peerPin.ifBlank { state.peerId },
                    color = AppColors.muted,
                    fontSize = 15.sp,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The buttons are enabled only once callPeerId is non-blank, including chat, even
                // though chat uses peerId. Group calls pass only the id and video flag. Direct
                // calls also pass displayName, picking video or voice from withVideo.
                CallProfileActions(
                    ready = state.callPeerId.isNotBlank(),
                    onChat = {
                        if (state.isGroup) onNavigateToGroupChat(state.peerId) else onNavigateToChat(state.peerId)
                    },
                    onCall = { withVideo ->
                        if (state.isGroup) onStartGroupCall(state.callPeerId, withVideo)
                        else if (withVideo) onStartVideoCall(state.callPeerId, state.displayName)
                        else onStartVoiceCall(state.callPeerId, state.displayName)
                    },
                )
            }

            // Separates the header from the scrolling content below.
            HorizontalDivider(thickness = 1.dp, color = AppColors.soft)

            // Content order is fixed: the recordings section (only if any exist), then the
            // empty-history message, then one header plus rows for each date group.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                // The heading count matches the number of rows emitted below, for example "Call
                // Recordings (3)" for three files.
                if (callRecordings.isNotEmpty()) {
                    item {
                        Text(
                            "Call Recordings (${callRecordings.size})",
                            color = AppColors.accent,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                    // Each file's absolute path is its item key. LazyColumn requires keys to be
                    // unique across the whole list, so two entries with the same path would make
                    // it throw.
                    val rows = callRecordings
                    items(
                        count = rows.size,
                        key = { idx -> rows[idx].file.absolutePath },
                    ) { idx ->
                        val rec = rows[idx]
                        // Used to skip the divider after the final recording row.
                        val last = idx == rows.lastIndex
                        // Tapping anywhere on the row opens the player for that recording. The
                        // share and delete buttons handle their own taps.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { playing = rec }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(AppColors.soft),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = AppColors.accent)
                            }
                            Spacer(modifier = Modifier.width(14.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(rec.displayTitle, color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                                Text(rec.displayDetail, color = AppColors.muted, fontSize = 14.sp)
                            }
                            // Sharing only records the choice here. The actual share runs after
                            // the user confirms in the share dialog.
                            IconButton(onClick = { pendingShare = rec }) {
                                CallDetailScreenSingletons.shareRecordingIcon()
                            }
                            // Likewise, deletion waits for confirmation in the delete dialog.
                            IconButton(onClick = { pendingDelete = rec }) {
                                Icon(Icons.Default.Delete, contentDescription = "Delete recording", tint = AppColors.muted, modifier = Modifier.size(22.dp))
                            }
                        }
                        if (!last) {
                            HorizontalDivider(thickness = 1.dp, color = AppColors.soft)
                        }
                    }
                    // Adds space between the recordings section and the history that follows.
                    item { Spacer(modifier = Modifier.height(12.dp)) }
                }
                // Based only on call history, so this message can appear even when recordings are
                // listed above.
                if (state.groupedHistory.isEmpty()) {
                    item { Text("No recent calls.", color = AppColors.muted, fontSize = 16.sp) }
                }
                // Groups appear in the map's iteration order. Each group emits a date-label item,
                // then one row per entry.
                for ((dateLabel, entries) in state.groupedHistory) {
                    item {
                        Text(
                            text = dateLabel,
                            color = AppColors.muted,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                    // callId is the key. All groups share this LazyColumn, so call ids must be
                    // unique across every date group, not just within one.
                    items(
                        count = entries.size,
                        key = { idx -> entries[idx].callId },
                    ) { idx ->
                        val entry = entries[idx]
                        // Suppresses the divider after the final entry of each group, so groups
                        // are separated only by their date labels.
                        val last = idx == entries.lastIndex
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(entry.displayTime, color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                                // Joins status, media and direction. For example, statusLabel
                                // "Missed" with isVideo false and isIncoming true gives "Missed
                                // Voice Incoming", shown in the error colour because the entry is
                                // missed.
                                Text(
                                    text = buildString {
                                        append(entry.statusLabel)
                                        append(" ")
                                        append(if (entry.isVideo) "Video" else "Voice")
                                        append(if (entry.isIncoming) " Incoming" else " Outgoing")
                                    },
                                    color = if (entry.isMissed) AppColors.error else AppColors.muted,
                                    fontSize = 14.sp,
                                )
                            }
                            // Video takes precedence over direction. An incoming video call shows
                            // the camera icon, and only voice calls show the received or made
                            // arrow.
                            Icon(
                                imageVector = when {
                                    entry.isVideo -> Icons.Default.Videocam
                                    entry.isIncoming -> Icons.Outlined.CallReceived
                                    else -> Icons.Outlined.CallMade
                                },
                                contentDescription = null,
                                tint = AppColors.accent,
                            )
                        }
                        if (!last) {
                            HorizontalDivider(thickness = 1.dp, color = AppColors.soft)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Three equal-size buttons share one ready flag, so they are enabled or disabled together. The
 * voice and video buttons call onCall with false and true respectively, and the caller decides
 * where each call goes.
 */
@Composable
fun CallProfileActions(
    ready: Boolean,
    onChat: () -> Unit,
    onCall: (withVideo: Boolean) -> Unit,
) {
    // Uses the text colour as the fill and the surface colour for the icon, giving solid buttons
    // against the screen background.
    val colors = IconButtonDefaults.filledIconButtonColors(
        containerColor = AppColors.text,
        contentColor = AppColors.surface,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        FilledIconButton(onClick = onChat, enabled = ready, modifier = Modifier.size(48.dp), colors = colors) {
            Icon(Icons.Default.Message, contentDescription = "Chat", modifier = Modifier.size(22.dp))
        }
        FilledIconButton(onClick = { onCall(false) }, enabled = ready, modifier = Modifier.size(48.dp), colors = colors) {
            Icon(Icons.Default.Call, contentDescription = "Voice call", modifier = Modifier.size(22.dp))
        }
        FilledIconButton(onClick = { onCall(true) }, enabled = ready, modifier = Modifier.size(48.dp), colors = colors) {
            Icon(Icons.Default.Videocam, contentDescription = "Video call", modifier = Modifier.size(22.dp))
        }
    }
}
