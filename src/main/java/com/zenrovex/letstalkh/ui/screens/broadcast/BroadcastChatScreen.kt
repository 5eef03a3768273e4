package com.zenrovex.letstalkh.ui.screens.broadcast

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.media.AudioRecorderHelper
import com.zenrovex.letstalkh.security.ChatCapturePolicy
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ChatCaptureScope
import com.zenrovex.letstalkh.ui.components.HiddenChatGate
import com.zenrovex.letstalkh.ui.components.rememberChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.rememberConversationDraft
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BroadcastChatScreen(
    onBack: () -> Unit,
    viewModel: BroadcastChatViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // When the gate reports the chat is hidden, the screen returns before creating any state,
    // launchers or the recorder.
    if (HiddenChatGate(viewModel.broadcastId, onBack)) return
    val cs = rememberCoroutineScope()
    val broadcastInfo by viewModel.broadcastInfo.collectAsStateWithLifecycle()
    val msgs    by viewModel.messages.collectAsStateWithLifecycle()
    val mediaProgress by viewModel.mediaProgress.collectAsStateWithLifecycle()
    val prefs   = remember { SecurePreferences(context) }
    val listState = rememberLazyListState()
    val voicePlayback = rememberChatVoicePlayback(viewModel.broadcastId)
    val playingVoice = voicePlayback.note
    val allMessages = msgs

    // Stop playback once the playing voice message is gone or deleted.
    LaunchedEffect(allMessages, playingVoice) {
        // Soft-deleted messages, with deletedAt set, count as gone here as well.
        if (playingVoice != null && allMessages.none { it.messageId == playingVoice.messageId && it.deletedAt == null }) voicePlayback.close()
    }

    val draft = rememberConversationDraft(prefs, viewModel.broadcastId)

    // 2-page HorizontalPager (broadcast 는 갤러리 없음).
    //   page 0 = Chat (메시지 리스트 + 입력창)
    //   page 1 = Files (첨부 media 전용 grid)
    val pagerState = rememberPagerState(pageCount = { 2 })

    var showPicker  by remember { mutableStateOf(false) }
    // Saveable so that a start requested from the notification permission result survives activity
    // recreation while the system dialog is shown.
    var pendingRecordStart by rememberSaveable { mutableStateOf(false) }
    var showCamera by remember { mutableStateOf(false) }
    var showClearChatDialog by remember { mutableStateOf(false) }
    var showDeleteAllMediaDialog by remember { mutableStateOf(false) }
    var showDeleteMsgDialog by remember { mutableStateOf(false) }
    var showExportDialog by remember { mutableStateOf(false) }
    var voiceToDocMode by remember { mutableStateOf(false) }
    // Recording state as an untyped value. Null means idle, and any non-null value makes
    // isRecording true. False marks a wait on the notification permission, "error" or the
    // recorder's error marks a failure, and any other value comes from audioRecorder.start().
    var audioRecordingTime by remember { mutableStateOf<Any?>(null) }
    var pendingVoiceDelete by remember { mutableStateOf<MessageEntity?>(null) }

    // Checked once, when first composed. After that only the mic permission result updates it.
    var hasMicPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val audioRecorder = remember { AudioRecorderHelper(context) }
    // Releases the recorder when the screen leaves composition, including while a recording is
    // still running.
    DisposableEffect(audioRecorder) { onDispose { audioRecorder.release() } }

    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasMicPermission = granted
    }
    // On grant, recording starts through pendingRecordStart and the effect below. On denial, the
    // placeholder false set before the request is cleared back to idle.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingRecordStart = true else audioRecordingTime = null
    }
    // At most 50 items can be picked. Unreadable URIs are skipped silently, a failed encode marks
    // an error and continues, and a missing thumbnail is sent as an empty string. The extension
    // comes from the MIME type, for example "image/jpeg" gives "jpeg".
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(50)) { uris ->
        for (uri in uris) { val (bytes, name) = context.readFileBytesAndName(uri) ?: continue; val info = context.imageToBase64(uri); if (info == null) { audioRecordingTime = "error"; continue }; val thumb = context.makeImageThumbnailBase64(uri) ?: ""; draft.sendMedia(bytes, name, MediaAttachment(filename = name, mimeType = info.mimeType, ext = info.mimeType.substringAfterLast('/'), base64 = info.base64, thumbnailBase64 = thumb, captureTimeStr = currentCaptureTimeStr(context, uri))) }
    }
    // PDFs are detected only by a case-insensitive ".pdf" suffix on the name. Page 0 is rendered
    // at its own size, JPEG quality 80, as an unwrapped base64 preview. A null descriptor or any
    // exception, including an empty PDF, falls back to sending a plain file. An unreadable URI
    // marks an error and skips to the next one.
    val docLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult; uris.forEach { uri -> val (bytes, name) = context.readFileBytesAndName(uri) ?: run { audioRecordingTime = "error"; return@forEach }; if (name.substringAfterLast('.', "").lowercase() == "pdf") { try { val f = context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd -> PdfRenderer(pfd).use { r -> val p = r.openPage(0); val b = createBitmap(p.width, p.height); p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); p.close(); val o = ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.JPEG, 80, o); Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP) } }; if (f != null) draft.sendPdfFile(bytes, name, f, "application/pdf", name, captureTimeStr = currentCaptureTimeStr(context, uri)) else draft.sendFile(bytes, name, name, captureTimeStr = currentCaptureTimeStr(context, uri)) } catch (e: Exception) { draft.sendFile(bytes, name, name, captureTimeStr = currentCaptureTimeStr(context, uri)) } } else { draft.sendFile(bytes, name, name, captureTimeStr = currentCaptureTimeStr(context, uri)) } }
    }
    // Every requested permission must be granted, or the camera stays closed and an error is shown
    // instead.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.all { it }) showCamera = true else audioRecordingTime = "error"
    }

    // Keyed on the id of the first message, so it runs only when a new message arrives at index 0.
    // It scrolls only if the user is within the first two items, so reading older history is not
    // interrupted.
    LaunchedEffect(msgs.firstOrNull()?.messageId) { if (msgs.isNotEmpty() && listState.firstVisibleItemIndex < 2) listState.animateScrollToItem(0) }

    ChatCaptureScope(ChatCapturePolicy.WithoutMedia) {
        // Start recording once the notification permission has been granted.
        LaunchedEffect(pendingRecordStart) {
            // The flag is reset before starting so that a recomposition cannot start a second
            // recording.
            if (pendingRecordStart) { pendingRecordStart = false; audioRecorder.start()?.let { audioRecordingTime = it } ?: run { audioRecordingTime = audioRecorder.consumeRecordingError() ?: "error" } }
        }

        // Online means active within the last 150000 ms, which is 2.5 minutes. A missing
        // broadcastInfo counts as offline.
        ChatListScreenHeader(title = viewModel.displayTitle, isOnline = broadcastInfo?.let { (System.currentTimeMillis() - it.lastActive) < 150000 } ?: false, profileJson = broadcastInfo?.fullProfileJson, profileName = viewModel.displayTitle, themeGroup = broadcastInfo?.themeGroup, themeKey = broadcastInfo?.themeKey, letterIconEnabled = broadcastInfo?.letterIcon == true, onBack = onBack, isReadOnly = broadcastInfo?.isChannelReadOnly == true, isDomicile = broadcastInfo?.isDomicile == true, onAvatarClick = { showExportDialog = true })

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding()) {
        Box(Modifier.fillMaxWidth().background(MaterialTheme.extraColors.chatHeaderBg).height(4.dp))
        TabRow(selectedTabIndex = pagerState.currentPage, containerColor = MaterialTheme.colorScheme.background, divider = {}) {
            Tab(selected = pagerState.currentPage == ChatPage.CHAT, onClick = { cs.launch { pagerState.animateScrollToPage(ChatPage.CHAT) } }, icon = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "채팅", modifier = Modifier.size(20.dp)) }, text = { Text(stringResource(R.string.tab_chat), fontSize = 12.sp) })
            Tab(selected = pagerState.currentPage == ChatPage.FILES, onClick = { cs.launch { pagerState.animateScrollToPage(ChatPage.FILES) } }, icon = { Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(20.dp)) }, text = { Text(stringResource(R.string.tab_files), fontSize = 12.sp) })
        }

        // Keeping the distance between the two page indices beyond the viewport keeps the other
        // page composed. Switching tabs then does not rebuild the list or the grid.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            beyondViewportPageCount = ChatPage.FILES - ChatPage.CHAT
        ) { page ->
            when (page) {
                ChatPage.CHAT -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        Row(modifier = Modifier.fillMaxSize()) {
                            ChatContent(msgs = msgs, prefs = prefs, listState = listState, modifier = Modifier.weight(1f).fillMaxHeight(), onVoiceMessageDelete = { pendingVoiceDelete = it }, animatedMessageIds = viewModel.animatedMessageIds,
                                onDeleteMessage = viewModel::deleteMessage, playingVoiceMessage = playingVoice, playingVoiceState = voicePlayback.status, playingVoiceMs = voicePlayback.positionMs, onPlayVoiceMessage = voicePlayback::toggle, onSeekVoiceMessage = voicePlayback::seekTo)
                        }
                        
                        // A read-only channel replaces the whole input area with a hint, so
                        // nothing can be sent or recorded.
                        if (broadcastInfo?.isChannelReadOnly == true) {
                            Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                                Text(stringResource(R.string.chat_readonly_hint), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.padding(12.dp).fillMaxWidth())
                            }
                        } else {
                            // QuoteData → ComposeQuoteContext 를 단일 derivation 으로 동기화
                            val quoteCtx = remember(draft.quoteMessage, prefs.myMyPublicKeyDer) {
                                draft.quoteMessage?.let { ComposeQuoteContext.fromQuote(it, prefs.myMyPublicKeyDer) }
                            }
                            // Without the mic permission this only asks for it, so the user has to
                            // press again. On API 33+ without notification permission, false puts
                            // the input into recording mode while the dialog is open, and the real
                            // start happens after the grant.
                            MessageInputArea(value = draft.text, onValueChange = { draft.text = it }, onSend = draft::sendText, isRecording = audioRecordingTime != null, audioRecordingTime = audioRecordingTime, onRecordingStart = {
                                if (hasMicPermission) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (!NotificationHelper(context).hasNotificationPermission) { audioRecordingTime = false; notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); return@MessageInputArea } }; audioRecorder.start()?.let { audioRecordingTime = it } ?: run { audioRecordingTime = audioRecorder.consumeRecordingError() ?: "error" } } else { micPermLauncher.launch(Manifest.permission.RECORD_AUDIO) } },
                                onRecordingStop = { file -> if (file == null) { audioRecordingTime = null; return@MessageInputArea }; audioRecordingTime = null; cs.launch { val data = file.readBytes(); file.delete(); val toDomicileFlag = voiceToDocMode && broadcastInfo?.isDomicile == true; draft.sendVoice(data, (data.size / 4000).coerceAtLeast(1), toDomicile = toDomicileFlag, toZenrovex = toDomicileFlag) { mediaProgress ?: it } } },
                                onRequestMicPermission = { if (hasMicPermission) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (!NotificationHelper(context).hasNotificationPermission) { notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); return@MessageInputArea } }; audioRecorder.start()?.let { audioRecordingTime = it } ?: run { audioRecordingTime = audioRecorder.consumeRecordingError() ?: "error" } } else micPermLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                                isSending = draft.isSending, 
                                themePreset = ChatThemePreset.fromKey(broadcastInfo?.themeGroup, broadcastInfo?.themeKey, broadcastInfo?.letterIcon == true),
                                quoteCtx = quoteCtx,
                                voiceToDocMode = voiceToDocMode,
                                onVoiceToDocModeChange = { voiceToDocMode = it },
                                canToggleDocMode = broadcastInfo?.isDomicile == true,
                            )
                        }
                    }
                }
                ChatPage.FILES -> {
                    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                        // The grid deletes through userDeleteMessage, while the chat list uses
                        // deleteMessage.
                        ChatFilesGrid(
                            msgs = msgs, playingVoiceMessage = playingVoice,
                            playingVoiceState = voicePlayback.status, playingVoiceMs = voicePlayback.positionMs,
                            onPlayVoiceMessage = voicePlayback::toggle, onSeekVoiceMessage = voicePlayback::seekTo,
                            onDeleteMessage = viewModel::userDeleteMessage,
                        )
                    }
                }
            }
        }
    }

    if (showClearChatDialog) { AlertDialog(onDismissRequest = { showClearChatDialog = false }, title = { Text(stringResource(R.string.btn_clear_chat_data)) }, text = { Text(stringResource(R.string.alert_confirm_clear_chat)) }, confirmButton = { TextButton(onClick = { showClearChatDialog = false; viewModel.clearChatData() }) { Text(stringResource(R.string.btn_confirm)) } }, dismissButton = { TextButton(onClick = { showClearChatDialog = false }) { Text(stringResource(R.string.cancel_btn)) } }) }
    if (showDeleteAllMediaDialog) { AlertDialog(onDismissRequest = { showDeleteAllMediaDialog = false }, title = { Text(stringResource(R.string.btn_delete_all_media)) }, text = { Text(stringResource(R.string.alert_confirm_delete_all_media)) }, confirmButton = { TextButton(onClick = { showDeleteAllMediaDialog = false; viewModel.deleteAllMediaData() }) { Text(stringResource(R.string.btn_confirm)) } }, dismissButton = { TextButton(onClick = { showDeleteAllMediaDialog = false }) { Text(stringResource(R.string.cancel_btn)) } }) }
    if (showDeleteMsgDialog) { AlertDialog(onDismissRequest = { showDeleteMsgDialog = false }, title = { Text(stringResource(R.string.btn_delete_messages)) }, text = { Text(stringResource(R.string.alert_confirm_delete_messages)) }, confirmButton = { TextButton(onClick = { showDeleteMsgDialog = false; viewModel.deleteAllMessageData() }) { Text(stringResource(R.string.btn_confirm)) } }, dismissButton = { TextButton(onClick = { showDeleteMsgDialog = false }) { Text(stringResource(R.string.cancel_btn)) } }) }
    // The message is copied to a local value before the state is cleared, so the delete still gets
    // it.
    if (pendingVoiceDelete != null) { AlertDialog(onDismissRequest = { pendingVoiceDelete = null }, title = { Text(stringResource(R.string.msg_delete_voice_message)) }, text = { Text(stringResource(R.string.msg_delete_voice_confirm)) }, confirmButton = { TextButton(onClick = { val msg = pendingVoiceDelete; pendingVoiceDelete = null; if (msg != null) viewModel.deleteMessage(msg) }) { Text(stringResource(R.string.btn_delete)) } }, dismissButton = { TextButton(onClick = { pendingVoiceDelete = null }) { Text(stringResource(R.string.cancel_btn)) } }) }
    }
}
