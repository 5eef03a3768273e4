/*
 * Renders a broadcast thread. It builds a BroadcastChatViewModel from the app container, collects
 * its flows into Compose state, and lays out a top bar, a message list, a composer and a floating
 * media picker. Screen-local flags kept with rememberSaveable drive the info, rename and delete
 * dialogs and the failed-only filter, so they survive configuration changes. List rows, the
 * composer and the selected-media bar all send their actions back to view model methods and share
 * viewModel.composerState. Each row is drawn by BroadcastBubble, which reads the message content
 * to choose between a media bubble and plain text.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.components.ChatMessageFrame
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.MessageDetailsDialog
import kotlinx.coroutines.launch

/** 群發唔係「一條訊息畀一羣人」，而係數據同 UX 上顯示成一條；內部仍然係逐一 E2E 單發。 */
@OptIn(
    ExperimentalMaterial3Api::class
)
@Composable
fun BroadcastChatScreen(
    container: AppContainer,
    broadcastId: String,
    onBack: () -> Unit,
    onCompose: () -> Unit
) {
    // The factory lambda reads the user id from the token store when the view model is created and
    // passes in this screen's broadcastId.
    val viewModel = rememberViewModel {
        BroadcastChatViewModel(
            repository = container.broadcastRepository,
            connectionManager = container.connectionManager,
            mediaCoordinator = container.mediaCoordinator,
            currentUserId = container.tokenStore.getUserId(),
            broadcastId = broadcastId
        )
    }
    val broadcast by viewModel.broadcast.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val status by viewModel.connectionStatus.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val pageState by viewModel.pageState.collectAsState()
    val mediaProgress by viewModel.mediaSendProgress.collectAsState()
    // These are bound references to this view model's methods. Every bubble receives the same
    // three functions for loading previews, decrypting media and opening media.
    val loadPreviewBytes = viewModel::loadMediaPreviewBytes
    val decryptMedia = viewModel::downloadAndDecryptMedia
    val openMedia = viewModel::openMediaMetadata
    var infoOpen by rememberSaveable { mutableStateOf(false) }
    var renaming by rememberSaveable { mutableStateOf(false) }
    var deleting by rememberSaveable { mutableStateOf(false) }
    var replyTo by rememberSaveable { mutableStateOf<BroadcastMessageEntity?>(null) }
    var showOnlyFailed by rememberSaveable { mutableStateOf(false) }
    // This count is recomputed only when the messages list changes. Each status is normalised
    // before it is compared: '-' becomes '_' and the text is uppercased, so "send-failed" is
    // compared as "SEND_FAILED".
    val failedCount = remember(messages) {
        messages.count { ReceiptStatus.CODE_FAILED == it.messageStatus.replace('-', '_').uppercase() }
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // This list is not remembered, so it is rebuilt on every recomposition. It uses the same
    // status normalisation as failedCount, which keeps the chip's number in line with the filtered
    // list.
    val visibleMessages = if (showOnlyFailed) {
        messages.filter { it.messageStatus.replace('-', '_').uppercase() == ReceiptStatus.CODE_FAILED }
    } else {
        messages
    }

    // The info dialog scrolls once its content is taller than 400dp. Its Rename button closes this
    // dialog and opens the rename dialog in the same click.
    if (infoOpen) {
        AlertDialog(
            onDismissRequest = { infoOpen = false },
            title = { Text(broadcast?.displayName ?: "Broadcast") },
            text = {
                Column(modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // Before the broadcast has loaded, this shows an empty string instead of null.
                    Text(
                        text = broadcast?.recipientNames.orEmpty()
                    )
                    Text(
                        "Each recipient receives an individual end-to-end encrypted message. Receipt dots show the combined recipient status.",
                        modifier = Modifier.padding(top = 16.dp)
                    )
                }
            },
            confirmButton = { TextButton(onClick = { infoOpen = false }) { Text("Close") } },
            dismissButton = { TextButton(onClick = { infoOpen = false; renaming = true }) { Text("Rename") } }
        )
    }
    // The rename dialog starts from the current name, or from an empty string while the broadcast
    // is null. Its confirm action goes straight to viewModel.renameBroadcast.
    if (renaming) BroadcastRenameDialog(broadcast?.displayName.orEmpty(), { renaming = false }, viewModel::renameBroadcast)
    // Delete hands onBack to the view model, so leaving the screen is left to the view model. The
    // dialog flag is cleared right after the call returns.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text("Delete broadcast thread?") },
        text = { Text("This removes the group shortcut from this phone only.") },
        confirmButton = { TextButton({ viewModel.deleteBroadcast(onBack); deleting = false }) { Text("Delete") } },
        dismissButton = { TextButton({ deleting = false }) { Text("Cancel") } }
    )

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                title = { OpenBroadcastInfo(broadcast?.displayName.orEmpty()) { infoOpen = true } },
                actions = {
                    if (failedCount > 0) AssistChip(
                        onClick = { showOnlyFailed = !showOnlyFailed },
                        label = { Text("$failedCount failed") },
                        colors = AssistChipDefaults.assistChipColors(containerColor = MaterialTheme.colorScheme.errorContainer, labelColor = MaterialTheme.colorScheme.onErrorContainer)
                    )
                    IconButton(onClick = onCompose) { Icon(Icons.Filled.PersonAdd, "Add recipients") }
                }
            )
        },
        floatingActionButton = {
            LargeFloatingActionButton(onClick = { viewModel.composerState.let { state -> viewModel.pickMedia(state) } }, shape = CircleShape, containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
                // Like the composer's media action, the floating button calls pickMedia with the
                // current composer state.
                Icon(Icons.Filled.Image, contentDescription = "Choose photo or video")
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The scaffold padding goes to the status bar. The Column itself does not apply
                // it.
                ConnectionStatusBar(status, connectionState, pageState?.headerText, padding)

                // weight(1f) gives the list all the height the status bar and composer leave free,
                // which keeps the composer pinned to the bottom.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Rows are keyed by messageId, so per-row remembered state stays with its
                    // message when the filter or the order changes.
                    items(visibleMessages, key = { it.messageId }) { message ->
                        BroadcastBubble(
                            message = message,
                            progress = mediaProgress[message.messageId],
                            decrypt = decryptMedia,
                            refreshPreview = loadPreviewBytes,
                            open = openMedia,
                            voicePlayback = viewModel.voicePlayback,
                            retry = { viewModel.retrySend(message) }
                        )
                    }
                }
                // Sending is disabled while a reply target is set, and cancel clears that target.
                // onSend still passes the current replyTo to viewModel.send together with the
                // composer state.
                MessageComposer(
                    container = container,
                    state = viewModel.composerState,
                    isBroadcast = true, status = status,
                    onCancel = { replyTo = null }, sendEnabled = replyTo == null,
                    replyTo = replyTo?.content,
                    replyLabel = null,
                    onStickerLibrary = viewModel::openStickerLibrary,
                    onConfirmSticker = {
                        viewModel.composerState.let { state -> viewModel.sendSticker(state) }
                    },
                    onPickMedia = { viewModel.composerState.let { state -> viewModel.pickMedia(state) } },
                    onSend = {
                        viewModel.composerState.let { composer ->
                            viewModel.send(
                                replyTo,
                                composer
                            )
                        }
                    }
                )
            }
            // The bar sits on top of the Box at the bottom, raised 112dp so it clears the
            // composer. It counts as uploading while media is uploading or a send is in progress.
            // Once the media messages are sent, the list jumps to item 0.
            SelectedMediaPreviewBar(
                selectedMedia = viewModel.composerState.selectedMedia,
                isUploading = viewModel.composerState.isUploadingMedia || viewModel.composerState.isSending,
                onConfirm = {
                    val state = viewModel.composerState
                    viewModel.sendMediaMessages(state, onSent = {
                        scope.launch { listState.scrollToItem(0) }
                    })
                },
                onRemove = { id -> viewModel.composerState.let { state -> viewModel.removeSelectedMedia(state, id) } },
                onRetry = { id -> viewModel.composerState.let { state -> viewModel.retrySelectedMedia(state, id) } },
                mediaSendProgress = mediaProgress,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 112.dp)
            )
        }
    }
    // The call screen is drawn after the Scaffold, so it covers it. It shows whenever the view
    // model holds a call user id, and endCall handles the end of the call.
    viewModel.voiceCallUserId?.let { callUserId ->
        AudioCallScreen(
            container = container,
            peerUserId = callUserId,
            peerName = viewModel.voiceCallPeerName,
            role = viewModel.voiceCallRole,
            sessionId = viewModel.voiceCallSessionId,
            onEnded = viewModel::endCall
        )
    }
}

/**
 * Draws one broadcast message inside ChatMessageFrame. Send status and retry go in the footer, and
 * a long press opens the details dialog.
 */
@Composable
private fun BroadcastBubble(
    message: MessageEntity,
    progress: MediaSendProgress?,
    decrypt: suspend (MediaAttachmentMetadata) -> Uri?,
    refreshPreview: suspend (MediaAttachmentMetadata) -> Uri?,
    open: (MediaAttachmentMetadata) -> Unit,
    voicePlayback: ChatVoicePlayback,
    retry: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag is keyed to messageId, so the details dialog resets whenever the row shows a
    // different message.
    var showDetails by remember(message.messageId) { mutableStateOf(false) }
    // Only content that starts with the media prefix is parsed: the JSON after the prefix is read
    // as MediaMessagePayload. For example, "letstalkh-media-v1:{...}" is parsed as "{...}". If
    // parsing throws, the result is null and the message is shown as plain text.
    val mediaPayload = remember(message.content) {
        message.content
            .takeIf { it.startsWith("letstalkh-media-v1:") }
            ?.let { content -> runCatching { Gson().fromJson(content.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java) }.getOrNull() }
    }
    // A long press opens the details and also highlights the frame, because highlighted follows
    // the same flag.
    ChatMessageFrame(entity = message,
        label = "Broadcast",
        null,
        onLongPress = { showDetails = true },
        highlighted = showDetails,
        footer = {
            MessageSendStatus(message = message, progress = progress, onRetry = retry)
        }) {
            // Media bubbles use this bubble's own coroutine scope and context. Retry goes to the
            // same callback as the footer's retry.
            if (mediaPayload != null) {
                MediaMessageBubble(
                    media = mediaPayload,
                    uploadProgress = progress,
                    onRetrySend = retry,
                    decryptMedia = decrypt,
                    voicePlayback = voicePlayback,
                    refreshPreview = refreshPreview,
                    onOpenMedia = open,
                    scope = scope,
                    context = context
                )
            } else {
                // Plain text messages, and media content that failed to parse, show the raw
                // content string.
                Text(message.content)
            }
    }
    // The details dialog is declared outside the frame and closes by clearing the row's flag.
    if (showDetails) MessageDetailsDialog(message) { showDetails = false }
}
