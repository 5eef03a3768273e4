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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.zenrovex.letstalkh.data.broadcast.BroadcastEntity
import com.zenrovex.letstalkh.ui.components.chatFlowPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import androidx.compose.material3.DropdownMenuItem
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.LinearProgressIndicator
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.AttachmentMenu
import com.zenrovex.letstalkh.ui.ChatInputBar
import com.zenrovex.letstalkh.ui.PendingAttachments
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import com.zenrovex.letstalkh.ui.mediaAttachmentFromUri
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Close
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.ui.DecryptedImage
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.ChatWallpaper
import com.zenrovex.letstalkh.ui.components.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.chatScrollbar
import android.widget.Toast
import androidx.compose.material.icons.filled.Description
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.ui.VoiceMessageBubble
import com.zenrovex.letstalkh.ui.components.ChatMessageFrame
import com.zenrovex.letstalkh.ui.components.LinkedMessageText
import com.zenrovex.letstalkh.ui.components.MediaDraftContent
import com.zenrovex.letstalkh.ui.components.SharedLocationBubble
import java.io.File
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack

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

// Header of the broadcast chat screen: a back button, the broadcast avatar, the broadcast
// name and its recipients (tapping them opens the sheet), and a menu button with its dropdown.
// The dropdown items are built by dropdownContent.
@Composable
fun BroadcastHeader(
    onBackClick: () -> Unit,
    sheetVisible: MutableState<Boolean>,
    broadcastState: State<BroadcastEntity?>,
    menuVisible: MutableState<Boolean>,
    inviteVisible: MutableState<Boolean>,
    leaveVisible: MutableState<Boolean>
) {
    // The background comes before statusBarsPadding so the color also fills the status bar area,
    // and the 86dp height is measured below that inset.
    Row(
        modifier = Modifier.fillMaxWidth().background(chatFlowPrimary)
            .statusBarsPadding().height(86.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onBackClick) {
            Icon(Icons.Default.ArrowBack, null, tint = Color.White)
        }
        Box(
            Modifier.size(40.dp).background(Color.White.copy(0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Campaign, null, tint = Color.White)
        }
        // weight(1f) gives this column the leftover width and pushes the menu button to the end.
        // clickable sits before padding, so the padded strip is tappable too.
        Column(
            Modifier.weight(1f)
                .clickable { sheetVisible.value = true }
                .padding(start = 12.dp)
        ) {
            // While the broadcast is null, the title falls back to "Broadcast" and the recipients
            // line is empty.
            Text(
                broadcastState.value?.name ?: "Broadcast",
                color = Color.White, style = messageTextStyle(18)
            )
            // Kept to one line so a long recipient list cannot stretch the fixed-height header.
            Text(
                broadcastState.value?.recipientNames.orEmpty(),
                color = Color.White.copy(0.85f), maxLines = 1,
                style = messageTextStyle(11)
            )
        }
        // The Box holds both button and menu so the dropdown is placed against the button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton({ menuVisible.value = true }) { Icon(Icons.Default.MoreVert, null, tint = Color.White) }
            // Visibility follows menuVisible only. Dismissing sets it false, and the button sets
            // it true again.
            DropdownMenu(
                menuVisible.value, { menuVisible.value = false },
                containerColor = AppColors.surface
            ) {
                dropdownContent(menuVisible, sheetVisible, inviteVisible, leaveVisible)
            }
        }
    }
}

// Items of the overflow menu: each one closes the menu and opens its dialog.
@Composable
private fun BroadcastChatDropdownMenuContent(
    showMenu: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    showShareDialog: MutableState<Boolean>,
    showPrivacyPolicyDialog: MutableState<Boolean>
) {
    // The handler names follow item position (About, Share, Privacy policy), so reordering these
    // items means rewiring the handlers too.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_about)) },
        onClick = {
            onFirstItemClick(showMenu, showAboutDialog)
        }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_share)) },
        onClick = {
            onSecondItemClick(showMenu, showShareDialog)
        }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_privacy_policy)) },
        onClick = {
            onThirdItemClick(showMenu, showPrivacyPolicyDialog)
        }
    )
}

/**
 * These states are owned by the caller. Writing them here recomposes the menu and dialog that read
 * them, so nothing is returned.
 */
private fun onFirstItemClick(
    showMenu: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>
) {
    // The menu is closed as well, so it does not stay open behind the dialog.
    showMenu.value = false
    showAboutDialog.value = true
}

private fun onSecondItemClick(
    showMenu: MutableState<Boolean>,
    showShareDialog: MutableState<Boolean>
) {
    showMenu.value = false
    showShareDialog.value = true
}

private fun onThirdItemClick(
    showMenu: MutableState<Boolean>,
    showPrivacyPolicyDialog: MutableState<Boolean>
) {
    showMenu.value = false
    showPrivacyPolicyDialog.value = true
}

@Composable
private fun BlastComposerPanel(
    draft: ConversationDraft,
    attachmentDraft: ConversationDraft,
    messageDraft: ConversationDraft,
    pagerState: PagerState,
    sendEnabled: MutableState<Boolean>,
    isUploading: MutableState<Boolean>,
    isBusy: State<Boolean>,
    attachMenuOpen: MutableState<Boolean>,
    openCamera: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    listState: LazyListState,
    model: BroadcastChatViewModel,
    documentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    visualMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    audioFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    statusText: MutableState<String>,
    audioRecorder: AudioRecorderHelper,
    audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Insets keep the panel above both the navigation bar and the on-screen keyboard.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The status line appears only while readStatus yields a non-null value.
        readStatus(statusText)?.let { status ->
            Text(
                text = status,
                style = messageTextStyle(size = 12),
                color = AppColors.accent,
                modifier = Modifier.padding(12.dp)
            )
        }

        // The bar is indeterminate and shows only while an upload is running.
        if (uploadInProgress(isUploading)) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = chatFlowPrimary
            )
        }

        if (draft.previewAttachments.isNotEmpty()) {
            val previewAttachments = draft.previewAttachments
            // Removal filters by uri, so every pending entry with that uri goes at once. The
            // caption accessors are remembered per draft, so a new draft instance gets fresh
            // references.
            PendingAttachments(
                attachments = previewAttachments,
                captionAt = remember(draft) { draft::attachmentCaption },
                onCaptionChange = remember(draft) { draft::updateAttachmentCaption },
                pagerState = pagerState,
                onRemove = { uri ->
                    setPendingAttachments(
                        attachmentDraft,
                        pendingAttachments(attachmentDraft).filterNot { it.uri == uri }
                    )
                }
            )
        }

        // When the current page holds a captionable attachment, the input bar edits its caption
        // instead of the message text.
        val currentAttachmentIndex = pagerState.currentPage.coerceAtMost(
            pendingAttachments(attachmentDraft).lastIndex
        )
        // When the pending list is empty, lastIndex is -1, so getOrNull returns null and the bar
        // falls back to message text. The coerce keeps the index in range if the pager still
        // points past the end after a removal.
        val pageAttachment = pendingAttachments(attachmentDraft).getOrNull(currentAttachmentIndex)
        // Only an attachment that can take a caption turns the bar into a caption editor; other
        // attachments leave the message text in place.
        val activeAttachmentUri = pageAttachment
            ?.takeIf(PendingMediaAttachment::canCaption)
            ?.uri
        val inputText = if (activeAttachmentUri != null) {
            draft.attachmentCaption(currentAttachmentIndex)
        } else {
            draftMessage(messageDraft)
        }
        val inputPlaceholder = if (activeAttachmentUri != null) {
            "Add a caption…"
        } else {
            "Your message"
        }
        ChatInputBar(
            text = inputText,
            placeholder = inputPlaceholder,
            onTextChange = { value ->
                if (activeAttachmentUri != null) {
                    // The uri goes along with the index so the edit is tied to the attachment
                    // shown on this page.
                    draft.updateAttachmentCaption(currentAttachmentIndex, activeAttachmentUri, value)
                } else {
                    setDraftMessage(messageDraft, value)
                }
            },
            allowRecordingWhileMessageDraft = sendAllowed(sendEnabled),
            onAttachClick = remember { {
                // Remembered without keys, so the same toggle lambda is reused for the life of
                // this composition; it flips the menu open or shut.
                setAttachMenuOpen(attachMenuOpen, !isAttachMenuOpen(attachMenuOpen))
            } },
            audioRecorder = audioRecorder,
            onRecordingFinished = { file ->
                val uri = Uri.fromFile(file)
                stage(
                    draft,
                    statusText,
                    attachmentDraft,
                    listOf(mediaAttachmentFromUri(context, uri, "audio"))
                )
            },
            onRequestAudioPermission = remember(audioPermissionLauncher) { {
                // The bar calls this when recording needs the microphone permission.
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } },
            onSend = {
                send(
                    scope,
                    messageDraft,
                    attachmentDraft,
                    isUploading,
                    statusText,
                    model,
                    listState,
                    attachMenuOpen,
                    isBusy
                )
            },
            attachmentUri = activeAttachmentUri
        )

        if (isAttachMenuOpen(attachMenuOpen)) {
            AttachmentMenu(
                onCameraClick = remember(context, openCamera, cameraPermissionLauncher) { {
                    setAttachMenuOpen(attachMenuOpen, false)
                    // Permission is checked at click time. The camera opens directly when it is
                    // already granted; otherwise only the permission request is launched. The menu
                    // is closed first in both cases.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        setCameraOpen(openCamera, true)
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                } },
                onGalleryClick = remember(visualMediaLauncher) { {
                    setAttachMenuOpen(attachMenuOpen, false)
                    visualMediaLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                    )
                } },
                onDocumentClick = remember(documentLauncher) { {
                    setAttachMenuOpen(attachMenuOpen, false)
                    // The wildcard MIME type lets the picker offer any document.
                    documentLauncher.launch(arrayOf("*/*"))
                } },
                onAudioClick = remember(audioFileLauncher) { {
                    pickAudioFile(audioFileLauncher, attachMenuOpen)
                } },
                onAnyClick = remember(documentLauncher) { {
                    // Keyed on documentLauncher because this option launches through the same
                    // picker as documents.
                    pickAnyFile(documentLauncher, attachMenuOpen)
                } },
                onDismiss = remember { {
                    dismissAttachMenu(attachMenuOpen, statusText)
                } }
            )
        }
    }
}

private fun requestLocationShare(
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAttachMenu: MutableState<Boolean>,
) {
    // The attach menu is closed before the permission request starts, whatever the request
    // returns.
    showAttachMenu.value = false
    // Both permissions are requested because the user may grant only approximate location.
    locationPermissionLauncher.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    )
}

private fun pickAudio(
    audioPickerLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAttachMenu: MutableState<Boolean>,
) {
    showAttachMenu.value = false
    // This accepts any audio MIME subtype.
    audioPickerLauncher.launch(arrayOf("audio/*"))
}

private fun showPaymentUnavailable(
    showAttachMenu: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // Choosing this option only closes the menu and sets a status text, and nothing is launched.
    showAttachMenu.value = false
    statusMessage.value = "Acme Wallet will be available after payment integration."
}

@Composable
fun BroadcastChatContent(
    paddingValues: PaddingValues,
    listState: LazyListState,
    messages: List<MessageEntity>,
    currentUserId: String,
    viewModel: BroadcastChatViewModel,
    voicePlayback: ChatVoicePlayback,
    broadcast: BroadcastEntity?,
    previewMetadata: MutableState<MediaAttachmentMetadata?>,
) {
    Box(Modifier.fillMaxSize().padding(paddingValues)) {
        // matchParentSize fits the wallpaper to the Box without changing how the Box is measured.
        ChatWallpaper(Modifier.matchParentSize())
        // The list is reversed, so the recipients notice, added last, shows at the top.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .chatScrollbar(listState, messages.size + 1),
            reverseLayout = true,
        ) {
            // Lazy list keys must be unique, so two messages with the same messageId would make
            // the list throw.
            items(messages, key = { it.messageId }) { message ->
                MessageBubble(
                    message = message,
                    contacts = viewModel.contacts,
                    isOutgoing = message.senderId == currentUserId,
                    voicePath = viewModel.voicePath(message),
                    voicePlayback = voicePlayback,
                    backgroundColor = AppColors.incoming,
                    loadAttachment = viewModel::loadAttachment,
                    onImageClick = { previewMetadata.value = it },
                )
            }
            // This extra item is why the scrollbar is given messages.size + 1 items.
            item {
                // The count falls back to 0 while the broadcast is still null.
                Text(
                    "Messages are sent privately to each of the ${broadcast?.memberCount ?: 0} recipients.",
                    style = messageTextStyle(11),
                    color = AppColors.muted,
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                )
            }
        }
    }
}

private fun dismissMediaEditor(showMediaEditor: MutableState<Boolean>) {
    showMediaEditor.value = false
}

// The caption passed alongside the edited attachments is ignored.
private fun stageEditedMedia(
    stage: (List<PendingMediaAttachment>) -> Boolean,
): (String, List<PendingMediaAttachment>) -> Boolean = { _, edited -> stage(edited) }

private fun dismissLocationPicker(showLocationPicker: MutableState<Boolean>) {
    showLocationPicker.value = false
}

// The duration chosen with the location is not passed on.
private fun onLocationPicked(
    scope: CoroutineScope,
    viewModel: BroadcastChatViewModel,
    showLocationPicker: MutableState<Boolean>,
    statusMessage: MutableState<String>,
): (SharedLocation, Long?) -> Unit = { point, _ ->
    scope.launch {
        // The picker callback is not suspending, so the send runs in a coroutine on the given
        // scope.
        handlePickedLocation(viewModel, point, showLocationPicker, statusMessage)
    }
}

private suspend fun handlePickedLocation(
    viewModel: BroadcastChatViewModel,
    point: SharedLocation,
    showLocationPicker: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // The picker is closed before the suspending send, so it does not stay open while the send
    // runs.
    showLocationPicker.value = false
    // A non-null result from sendLocation is shown as the status, and null leaves the current
    // status as it is.
    viewModel.sendLocation(point)?.let { statusMessage.value = it }
}

private fun closeImagePreview(previewMetadata: MutableState<MediaAttachmentMetadata?>) {
    previewMetadata.value = null
}

@Composable
private fun BroadcastImagePreview(
    viewModel: BroadcastChatViewModel,
    previewMetadata: MutableState<MediaAttachmentMetadata?>,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Callers must show this only while previewMetadata holds a value, because the !! throws
        // if it is null.
        DecryptedImage(previewMetadata.value!!, viewModel::loadAttachment, true)
        IconButton(
            onClick = { previewMetadata.value = null },
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
        }
    }
}

private fun dismissConfirmDialog(showConfirmDialog: MutableState<Boolean>) {
    showConfirmDialog.value = false
}

private fun dismissDetailsDialog(showDetailsDialog: MutableState<Boolean>) {
    showDetailsDialog.value = false
}

// Bubble for a single broadcast message: its content or attachments, and a footer with the send status.
@Composable
private fun BroadcastBubble(
    entity: MessageEntity,
    progress: MediaSendProgress?,
    onAttachmentAction: (MediaAttachmentMetadata, Context) -> File,
    onVoiceAction: (String, String) -> Unit,
    onFileClick: (MediaAttachmentMetadata) -> Unit,
    playback: ChatVoicePlayback?,
    onMediaAction: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decoding is keyed on the content, so it reruns only when the content changes. A null result
    // means the content is not a media payload and falls through to plain text.
    val payload = remember(entity.content) { MediaMessagePayload.decode(entity.content) }
    ChatMessageFrame(
        footer = {
            if (entity.status in setOf("FAILED", "PREPARATION_INTERRUPTED")) {
                // Failed and interrupted messages share the retry path with the draft's own media
                // action.
                TextButton(onClick = onMediaAction) { Text("Retry") }
            } else if (entity.status in setOf("SENDING", "PREPARING")) {
                // The generic label covers the window before any progress has been reported.
                Text(
                    progress?.label ?: "Sending to recipients\u2026",
                    color = AppColors.muted,
                    style = messageTextStyle(10),
                )
            }
        },
    ) {
        when {
            // Drafts are checked first, because their content is a local marker rather than a
            // location or an encoded payload.
            entity.content.startsWith("LOCAL_MEDIA::") -> MediaDraftContent(entity, progress, onMediaAction)
            // Location content that fails to decode renders nothing.
            entity.type == "LOCATION" -> SharedLocation.decode(entity.content)?.let { SharedLocationBubble(it, true) {} }
            payload != null -> payload.attachments.forEach { metadata ->
                when {
                    // Playback is passed only for exportable, non-expiring messages; otherwise the
                    // bubble gets null.
                    metadata.kind == "audio" || metadata.mimeType.startsWith("audio/") -> VoiceMessageBubble(
                        metadata,
                        onAttachmentAction,
                        playback.takeIf { MessagePrivacy.canExport(entity) && entity.expiresAtTimestamp == null },
                        entity.messageId,
                        onVoiceAction
                    )
                    // The whole box handles taps, so the image's own open affordance is turned
                    // off.
                    metadata.mimeType.startsWith("image/") || metadata.mimeType.startsWith("video/") -> Box(
                        modifier = Modifier.fillMaxWidth().clickable { onFileClick(metadata) },
                        contentAlignment = Alignment.TopStart
                    ) { DecryptedImage(metadata, onAttachmentAction, showOpenAffordance = false) }
                    else -> TextButton(onClick = { scope.launch { onAttachmentAction(metadata, context); Toast.makeText(context, "Saved ${metadata.fileName}", Toast.LENGTH_SHORT).show() } }) {
                        Icon(Icons.Default.Description, null)
                        Text(metadata.fileName, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                metadata.caption?.takeIf { it.isNotBlank() }?.let { LinkedMessageText(it, messageTextStyle(15), AppColors.text) }
            }.also {
                // The message-level caption shows only when the first attachment has no caption
                // field at all. With no attachments, it always shows if non-blank.
                if (payload.attachments.firstOrNull()?.caption == null && payload.caption.isNotBlank()) {
                    LinkedMessageText(payload.caption, messageTextStyle(15), AppColors.text)
                }
            }
            else -> LinkedMessageText(entity.content, messageTextStyle(15), AppColors.text)
        }
    }
}

/**
 * Top-level lambdas are created once, so every recomposition passes the same instance to the slot.
 * AutoMirrored flips the arrow in right-to-left layouts.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}

private val moreOptionsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, "Broadcast options", tint = Color.White)
}

private val broadcastListInfoText: @Composable () -> Unit = {
    Text("Broadcast list info")
}

private val clearMessagesText: @Composable () -> Unit = {
    Text("Clear messages")
}

private val deleteBroadcastListText: @Composable () -> Unit = {
    Text("Delete broadcast list")
}

private val closeMediaIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close media", tint = Color.White)
}

private val broadcastListTitle: @Composable () -> Unit = { Text("Broadcast list") }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
 * button texts can be passed straight in as button content.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

private val deleteBroadcastListDialogTitle: @Composable () -> Unit = { Text("Delete broadcast list?") }

// Confirmation dialog body explaining what happens to already delivered copies.
private val deleteBroadcastListDialogText: @Composable () -> Unit = {
    Text("Recipient copies already sent will remain in their private chats.")
}

private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val retryBroadcastButtonText: @Composable RowScope.() -> Unit = { Text("Retry broadcast") }
