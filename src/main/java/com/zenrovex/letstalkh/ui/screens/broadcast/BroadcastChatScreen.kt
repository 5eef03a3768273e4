/*
 * Renders the chat screen for a broadcast list, where one message goes privately to several
 * recipients. BroadcastChatScreen gathers the view model's flows, the saved draft and a set of
 * MutableState flags, then passes them down to the header, the composer panel and the message
 * list. Those three only flip the shared flags or call the view model, and the dialogs at the end
 * of BroadcastChatScreen show and hide from the same flags. Picked files, recordings and camera
 * shots all pass through stage into the one draft before send reads it. The private lambda values
 * at the end hold fixed slot content for buttons, menu items and dialogs.
 */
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
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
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
import com.zenrovex.letstalkh.ui.LocationPicker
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
import com.zenrovex.letstalkh.ui.components.ChatCameraEditor
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.ChatWallpaper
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
import com.zenrovex.letstalkh.ui.rememberConversationDraft
import androidx.compose.runtime.derivedStateOf
import androidx.compose.material3.Scaffold
import androidx.compose.ui.window.Dialog

/**
 * Entry composable for the broadcast chat. It returns before any other state is remembered when
 * HiddenChatGate reports the chat as gated. Otherwise it owns every flag the child composables
 * share, so the header, composer and dialogs all read and write the same state objects.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BroadcastChatScreen(
    onBack: () -> Unit,
    viewModel: BroadcastChatViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Returning here skips every remember call below, so none of this screen's state exists while
    // the gate holds the chat closed.
    if (HiddenChatGate(viewModel.broadcastId, onBack)) return
    val cs = rememberCoroutineScope()
    // Kept as a State rather than delegated with by, so BroadcastHeader and the dialogs read
    // .value themselves and recompose only where the broadcast is used.
    val broadcastState = viewModel.broadcastInfo.collectAsStateWithLifecycle()
    val msgs    by viewModel.messages.collectAsStateWithLifecycle()
    // Remembered once, so the same SecurePreferences instance serves the draft and the current
    // user id across recompositions.
    val prefs   = remember { SecurePreferences(context) }
    val listState = rememberLazyListState()
    // Playback is keyed on the broadcast id, and only its current note is read here, to find out
    // whether something is playing.
    val voicePlayback = rememberChatVoicePlayback(viewModel.broadcastId)
    val playingVoice = voicePlayback.note
    val allMessages = msgs

    // Stop playback once the playing voice message is gone or deleted.
    LaunchedEffect(allMessages, playingVoice) {
        // The effect restarts each time the message list or the playing note changes. A message
        // that is still in the list but has deletedAt set counts as gone, so deleting a message
        // from another device also stops its audio.
        if (playingVoice != null && allMessages.none { it.messageId == playingVoice.messageId && it.deletedAt == null }) voicePlayback.close()
    }

    // The draft holds the message text, staged attachments and their captions for this broadcast
    // id, and the same object is passed under three parameter names to the composer.
    val draft = rememberConversationDraft(prefs, viewModel.broadcastId)
    // pageCount is read lazily, so the pager follows the attachment count. It is clamped to at
    // least 1, so with zero attachments the pager still reports one page and currentPage stays 0.
    val pagerState = rememberPagerState(pageCount = { draft.attachments.size.coerceAtLeast(1) })

    // These flags are plain MutableState objects rather than delegated values, because child
    // composables and plain helper functions must be able to set them directly.
    val sheetVisible = remember { mutableStateOf(false) }
    val menuVisible = remember { mutableStateOf(false) }
    val clearVisible = remember { mutableStateOf(false) }
    val deleteVisible = remember { mutableStateOf(false) }
    val sendEnabled = remember { mutableStateOf(true) }
    val isUploading = remember { mutableStateOf(false) }
    // isBusy only mirrors isUploading; it is a read-only State handed to send next to the writable
    // isUploading.
    val isBusy = remember { derivedStateOf { isUploading.value } }
    val attachMenuOpen = remember { mutableStateOf(false) }
    val openCamera = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("") }
    val previewMetadata = remember { mutableStateOf<MediaAttachmentMetadata?>(null) }
    // A single recorder instance per composition, shared by the input bar and the permission
    // callback, so recording started after a grant uses the same helper the bar stops.
    val audioRecorder = remember { AudioRecorderHelper(context) }
    // RecorderDisposable returns the cleanup that runs when the recorder key changes or the screen
    // leaves composition.
    DisposableEffect(audioRecorder) { RecorderDisposable(audioRecorder) }

    // A null uri means the picker was cancelled and nothing is staged. Each launcher tags its
    // result with a source string ("document", "gallery", "audio") before it reaches the draft.
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) stage(draft, statusText, draft, listOf(mediaAttachmentFromUri(context, uri, "document")))
    }
    val visualMediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) stage(draft, statusText, draft, listOf(mediaAttachmentFromUri(context, uri, "gallery")))
    }
    // This uses the same OpenDocument contract as documentLauncher but a separate launcher, so its
    // results are tagged as "audio" rather than "document".
    val audioFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) stage(draft, statusText, draft, listOf(mediaAttachmentFromUri(context, uri, "audio")))
    }
    // Recording starts only after a grant; a denial does nothing and shows no status.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) audioRecorder.startRecording()
    }
    // Every requested permission must be granted, or the camera stays closed.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) setCameraOpen(openCamera, true)
    }
    val showLocationPicker = remember { mutableStateOf(false) }
    // Either the fine or the coarse location grant is enough to open the picker; only when both
    // are refused does the status line show the permission text.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) showLocationPicker.value = true
        else statusText.value = context.getString(R.string.media_location_permission_required)
    }

    // Keyed on the newest message id, so it runs once per new message rather than on every list
    // change. The list is reversed, so index 0 is the newest at the bottom: a reader at index 1 is
    // scrolled down to it, while one at index 5 reading older messages stays where they are. The
    // isNotEmpty check guards the first composition with no messages.
    LaunchedEffect(msgs.firstOrNull()?.messageId) { if (msgs.isNotEmpty() && listState.firstVisibleItemIndex < 2) listState.animateScrollToItem(0) }

    // Screen capture follows the WithoutMedia policy for everything inside, including the header,
    // composer and list.
    ChatCaptureScope(ChatCapturePolicy.WithoutMedia) {
        // The Scaffold padding reaches BroadcastChatContent, so the list sits between the header
        // and the composer panel.
        Scaffold(
            topBar = { BroadcastHeader(onBack, sheetVisible, broadcastState, menuVisible, clearVisible, deleteVisible) },
            bottomBar = {
                BlastComposerPanel(
                    draft, draft, draft, pagerState, sendEnabled, isUploading, isBusy, attachMenuOpen, openCamera, cs, context,
                    listState, viewModel, documentLauncher, visualMediaLauncher, audioFileLauncher, statusText, audioRecorder,
                    audioPermissionLauncher, cameraPermissionLauncher, locationPermissionLauncher,
                )
            },
        ) { padding ->
            BroadcastChatContent(padding, listState, msgs, prefs.userId.orEmpty(), viewModel, voicePlayback, broadcastState.value, previewMetadata)
        }
    }

    // Recipient sheet, opened from the header title or the menu. Both the outside tap and Done
    // only hide it.
    if (sheetVisible.value) {
        AlertDialog(
            onDismissRequest = { sheetVisible.value = false },
            title = broadcastListTitle,
            text = {
                Column {
                    // With no broadcast loaded yet, the count reads 0 and the names line is empty.
                    Text("${broadcastState.value?.memberCount ?: 0} recipients")
                    Text(broadcastState.value?.recipientNames.orEmpty())
                }
            },
            confirmButton = { TextButton(onClick = { sheetVisible.value = false }, content = doneButtonText) },
        )
    }
    // The flag is cleared before clearMessages is called, so the dialog closes whether or not the
    // clear succeeds.
    if (clearVisible.value) {
        AlertDialog(
            onDismissRequest = { clearVisible.value = false },
            title = clearMessagesText,
            text = { Text("Messages stay in each recipient's private chat.") },
            confirmButton = { TextButton(onClick = { clearVisible.value = false; viewModel.clearMessages() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { clearVisible.value = false }, content = cancelButtonText) },
        )
    }
    // Confirming hides the dialog and hands onBack to deleteBroadcast; the outside tap and Cancel
    // both go through dismissConfirmDialog.
    if (deleteVisible.value) {
        AlertDialog(
            onDismissRequest = { dismissConfirmDialog(deleteVisible) },
            title = deleteBroadcastListDialogTitle,
            text = deleteBroadcastListDialogText,
            confirmButton = { TextButton(onClick = { deleteVisible.value = false; viewModel.deleteBroadcast(onBack) }, content = deleteButtonText) },
            dismissButton = { TextButton(onClick = { dismissConfirmDialog(deleteVisible) }, content = cancelButtonText) },
        )
    }
    // The picker reports errors through the status setter, and a picked point goes to
    // onLocationPicked, which closes the picker and sends.
    if (showLocationPicker.value) {
        LocationPicker(cs, { dismissLocationPicker(showLocationPicker) }, { statusText.value = it }, onLocationPicked(cs, viewModel, showLocationPicker, statusText))
    }
    // The dialog exists only while previewMetadata holds a value, which BroadcastImagePreview
    // relies on.
    if (previewMetadata.value != null) {
        Dialog(onDismissRequest = { closeImagePreview(previewMetadata) }) { BroadcastImagePreview(viewModel, previewMetadata) }
    }
    // The editor's callback returns whether the shot was accepted. The caption and items are
    // staged only when draft.withAttachments(items) is non-null; otherwise the draft text is left
    // unchanged and false goes back to the editor.
    if (openCamera.value) ChatCameraEditor(onDismiss = { setCameraOpen(openCamera, false) }) { caption, items ->
        (draft.withAttachments(items) != null).also { if (it) { draft.text = caption; stage(draft, statusText, draft, items) } }
    }
}

/** The header menu: the list's recipients, clearing its messages and deleting it. */
@Composable
private fun dropdownContent(
    menuVisible: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    clearVisible: MutableState<Boolean>,
    deleteVisible: MutableState<Boolean>,
) {
    // Each item hides the menu before raising its dialog flag. The dialogs themselves are drawn by
    // BroadcastChatScreen, which watches the same flags.
    DropdownMenuItem(text = broadcastListInfoText, onClick = { menuVisible.value = false; sheetVisible.value = true })
    DropdownMenuItem(text = clearMessagesText, onClick = { menuVisible.value = false; clearVisible.value = true })
    DropdownMenuItem(text = deleteBroadcastListText, onClick = { menuVisible.value = false; deleteVisible.value = true })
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
    // The fixed 86 dp height is applied after statusBarsPadding, so the bar's content area stays
    // the same height under any status bar inset.
    Row(
        modifier = Modifier.fillMaxWidth().background(ChatFlowPrimary)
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
        // weight(1f) gives the title column all the width the fixed-size icons leave, which pushes
        // the menu button to the end. The whole column, names included, is the tap target for the
        // recipient sheet.
        Column(
            Modifier.weight(1f)
                .clickable { sheetVisible.value = true }
                .padding(start = 12.dp)
        ) {
            Text(
                broadcastState.value?.name ?: "Broadcast",
                color = Color.White, style = messageTextStyle(18)
            )
            // maxLines = 1 keeps a long recipient list to a single line in the header.
            Text(
                broadcastState.value?.recipientNames.orEmpty(),
                color = Color.White.copy(0.85f), maxLines = 1,
                style = messageTextStyle(11)
            )
        }
        // The Box gives DropdownMenu the icon button as its anchor, so the menu opens from the
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton({ menuVisible.value = true }, content = moreOptionsIcon)
            DropdownMenu(
                menuVisible.value, { menuVisible.value = false },
                containerColor = AppColors.surface
            ) {
                // Arguments are matched by position: inviteVisible and leaveVisible here receive
                // the clear and delete flags from BroadcastChatScreen and land in
                // dropdownContent's clearVisible and deleteVisible slots.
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
 * Closes the menu first, then raises the dialog flag; the two helpers below do the same for their
 * own flags.
 */
private fun onFirstItemClick(
    showMenu: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>
) {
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

/**
 * Bottom bar of the screen. It shows the status line, an upload bar, the staged attachments pager,
 * the input bar and, when open, the attachment menu. The input bar edits either the message text
 * or the caption of the attachment on the current pager page. Sending hands every shared state to
 * send, and pickers report back through the launchers created in BroadcastChatScreen.
 */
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
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
) {
    // Navigation bar and keyboard insets are applied here, so the composer moves up above the
    // keyboard while the list above keeps the Scaffold padding.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The status line appears only when readStatus yields a value; picker errors, permission
        // refusals and failed location sends all write to this same state.
        readStatus(statusText)?.let { status ->
            Text(
                text = status,
                style = messageTextStyle(size = 12),
                color = AppColors.accent,
                modifier = Modifier.padding(12.dp)
            )
        }

        // Only the upload flag drives this bar; nothing here shows a percentage.
        if (uploadInProgress(isUploading)) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = ChatFlowPrimary
            )
        }

        // The pager and its captions are shown only while the draft has preview attachments.
        // Removing one filters out every pending attachment with that uri, so duplicates of the
        // same uri go together.
        if (draft.previewAttachments.isNotEmpty()) {
            val previewAttachments = draft.previewAttachments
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
        // The pager page is clamped to the last attachment index. With three attachments and the
        // pager still on page 5 after removals, the index becomes 2. With no attachments,
        // lastIndex is -1, getOrNull(-1) yields null, and the bar falls back to the message text.
        val pageAttachment = pendingAttachments(attachmentDraft).getOrNull(currentAttachmentIndex)
        val activeAttachmentUri = pageAttachment
            ?.takeIf(PendingMediaAttachment::canCaption)
            ?.uri
        // Text and placeholder are chosen by the same test, so a caption placeholder never shows
        // over message text. An attachment that cannot take a caption also falls back to the
        // message.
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
        // onTextChange writes to whichever target was chosen above. A finished recording is
        // wrapped as a file uri and staged as an "audio" attachment, the same way an audio file
        // pick is.
        ChatInputBar(
            text = inputText,
            placeholder = inputPlaceholder,
            onTextChange = { value ->
                if (activeAttachmentUri != null) {
                    draft.updateAttachmentCaption(currentAttachmentIndex, activeAttachmentUri, value)
                } else {
                    setDraftMessage(messageDraft, value)
                }
            },
            allowRecordingWhileMessageDraft = sendAllowed(sendEnabled),
            onAttachClick = remember { {
                // This lambda is remembered without keys; it still works because it reads the
                // attachMenuOpen state object each time it runs, and that object never changes.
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
                // The permission launcher is a remember key, so a new launcher instance gets a
                // fresh callback.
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

        // The menu shows only while the flag is set. Each picker action clears it before
        // launching, so the menu is gone when the system picker returns.
        if (isAttachMenuOpen(attachMenuOpen)) {
            AttachmentMenu(
                onCameraClick = remember(context, openCamera, cameraPermissionLauncher) { {
                    setAttachMenuOpen(attachMenuOpen, false)
                    // With CAMERA already granted the editor opens at once; otherwise the request
                    // is launched and cameraPermissionLauncher opens the editor on a grant.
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
                    // The gallery request limits the system picker to images and videos.
                    visualMediaLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                    )
                } },
                onDocumentClick = remember(documentLauncher) { {
                    setAttachMenuOpen(attachMenuOpen, false)
                    documentLauncher.launch(arrayOf("*/*"))
                } },
                onAudioClick = remember(audioFileLauncher) { {
                    pickAudio(audioFileLauncher, attachMenuOpen)
                } },
                onAnyClick = remember(documentLauncher) { {
                    // This has the same effect as the document action: the menu closes and the
                    // picker offers any file type.
                    setAttachMenuOpen(attachMenuOpen, false)
                    documentLauncher.launch(arrayOf("*/*"))
                } },
                onDismiss = remember { {
                    // Dismissing the menu also gets the status state, unlike the picker actions.
                    dismissAttachMenu(attachMenuOpen, statusText)
                } },
                onLocationClick = { requestLocationShare(locationPermissionLauncher, attachMenuOpen) },
            )
        }
    }
}

/**
 * Both fine and coarse location are requested together, so the user may grant only approximate
 * location; the result callback in BroadcastChatScreen accepts either.
 */
private fun requestLocationShare(
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAttachMenu: MutableState<Boolean>,
) {
    showAttachMenu.value = false
    locationPermissionLauncher.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    )
}

private fun pickAudio(
    audioPickerLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAttachMenu: MutableState<Boolean>,
) {
    showAttachMenu.value = false
    audioPickerLauncher.launch(arrayOf("audio/*"))
}

/**
 * Closes the attachment menu and puts a fixed notice in the status line instead of opening any
 * flow.
 */
private fun showPaymentUnavailable(
    showAttachMenu: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    showAttachMenu.value = false
    statusMessage.value = "Acme Wallet will be available after payment integration."
}

/**
 * The message list over the chat wallpaper. Each row is drawn by the BroadcastChatItemContent
 * factory, and one recipients notice is appended after the messages.
 */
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
    // Media progress is collected once here and handed to every row, instead of each bubble
    // collecting it on its own.
    val progress = viewModel.mediaProgress.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize().padding(paddingValues)) {
        // matchParentSize sizes the wallpaper to the Box without changing the Box's own
        // measurement, so the list decides the size.
        ChatWallpaper(Modifier.matchParentSize())
        // The list is reversed, so the recipients notice, added last, shows at the top.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .chatScrollbar(listState, messages.size + 1),
            reverseLayout = true,
        ) {
            // Keys are message ids, so they must be unique within the list; LazyColumn rejects
            // duplicate keys. The scrollbar count above is messages.size + 1 to include the notice
            // item.
            items(
                messages.size,
                key = { messages[it].messageId },
                itemContent = BroadcastChatItemContent(messages, viewModel, voicePlayback, progress, previewMetadata),
            )
            // A null broadcast shows a count of 0 recipients until the info loads.
            item {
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

/**
 * Sets the given flag to false.
 */
private fun dismissMediaEditor(showMediaEditor: MutableState<Boolean>) {
    showMediaEditor.value = false
}

// The caption passed alongside the edited attachments is ignored.
private fun stageEditedMedia(
    stage: (List<PendingMediaAttachment>) -> Boolean,
): (String, List<PendingMediaAttachment>) -> Boolean = { _, edited -> stage(edited) }

/**
 * Sets the given flag to false.
 */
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
        // The send runs in the screen's coroutine scope, so leaving the screen cancels a send
        // still in progress.
        handlePickedLocation(viewModel, point, showLocationPicker, statusMessage)
    }
}

/**
 * Sends one picked location and reports a failure in the status line.
 */
private suspend fun handlePickedLocation(
    viewModel: BroadcastChatViewModel,
    point: SharedLocation,
    showLocationPicker: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // The picker closes before the send starts, so it is gone whether or not the send succeeds.
    showLocationPicker.value = false
    // A failed send is shown as the status.
    runCatching { viewModel.sendLocation(point) }.onFailure { statusMessage.value = it.message ?: "Could not share the location." }
}

/**
 * Clearing the value removes the preview dialog on the next recomposition.
 */
private fun closeImagePreview(previewMetadata: MutableState<MediaAttachmentMetadata?>) {
    previewMetadata.value = null
}

/**
 * Full-screen black preview of one attachment, decrypted through viewModel.preview.
 */
@Composable
private fun BroadcastImagePreview(
    viewModel: BroadcastChatViewModel,
    previewMetadata: MutableState<MediaAttachmentMetadata?>,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The !! relies on the caller composing this only while previewMetadata is non-null. The
        // close button nulls it, and the caller then drops the dialog.
        DecryptedImage(previewMetadata.value!!, viewModel::preview, true)
        IconButton(
            onClick = { previewMetadata.value = null },
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
        }
    }
}

/**
 * Sets the given flag to false.
 */
private fun dismissConfirmDialog(showConfirmDialog: MutableState<Boolean>) {
    showConfirmDialog.value = false
}

/**
 * Sets the given flag to false.
 */
private fun dismissDetailsDialog(showDetailsDialog: MutableState<Boolean>) {
    showDetailsDialog.value = false
}

// Bubble for a single broadcast message: its content or attachments, and a footer with the send status.
@Composable
internal fun BroadcastBubble(
    entity: MessageEntity,
    progress: MediaSendProgress?,
    onAttachmentAction: suspend (MediaAttachmentMetadata) -> Uri?,
    onVoiceAction: suspend (MediaAttachmentMetadata) -> Uri?,
    onFileClick: (MediaAttachmentMetadata) -> Unit,
    playback: ChatVoicePlayback?,
    onMediaAction: () -> Unit,
) {
    // context and scope serve only the plain-file branch, which opens an attachment from a
    // coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decoding is remembered per content string, so recomposition does not decode again; a null
    // result means the content is not a media payload.
    val payload = remember(entity.content) { MediaMessagePayload.decode(entity.content) }
    // The footer depends on status: FAILED and PREPARATION_INTERRUPTED show Retry, SENDING and
    // PREPARING show the progress label or a default line, and any other status shows nothing.
    ChatMessageFrame(
        message = entity,
        peerName = "",
        peerPhoto = null,
        onClick = {},
        showTimestamp = true,
        belowBubble = {
            if (entity.status in setOf("FAILED", "PREPARATION_INTERRUPTED")) {
                TextButton(onClick = onMediaAction) { Text("Retry") }
            } else if (entity.status in setOf("SENDING", "PREPARING")) {
                Text(
                    progress?.label ?: "Sending to recipients\u2026",
                    color = AppColors.muted,
                    style = messageTextStyle(10),
                )
            }
        },
    ) {
        // The branches are tested in order. A LOCAL_MEDIA:: prefix wins over the message type, and
        // a LOCATION message whose content does not decode draws nothing in the bubble.
        when {
            entity.content.startsWith("LOCAL_MEDIA::") -> MediaDraftContent(entity, progress, onMediaAction)
            entity.type == "LOCATION" -> SharedLocation.decode(entity.content)?.let { SharedLocationBubble(it, true) {} }
            payload != null -> payload.attachments.forEach { metadata ->
                when {
                    // A file counts as audio by its kind or its mime type. Shared playback is
                    // passed only when the message may be exported and has no expiry; otherwise
                    // the bubble gets null for playback.
                    metadata.kind == "audio" || metadata.mimeType.startsWith("audio/") -> VoiceMessageBubble(
                        metadata,
                        onVoiceAction,
                        playback.takeIf { MessagePrivacy.canExport(entity) && entity.expiresAtTimestamp == null },
                        entity.messageId,
                    )
                    // Images and videos open through onFileClick instead of the decrypted image's
                    // own open control. Any other type becomes a file button that opens the
                    // attachment with onAttachmentAction.
                    metadata.mimeType.startsWith("image/") || metadata.mimeType.startsWith("video/") -> Box(
                        modifier = Modifier.fillMaxWidth().clickable { onFileClick(metadata) },
                        contentAlignment = Alignment.TopStart
                    ) { DecryptedImage(metadata, onAttachmentAction, showOpenAffordance = false) }
                    else -> TextButton(onClick = { scope.launch { openAttachment(onAttachmentAction, metadata, context) } }) {
                        Icon(Icons.Default.Description, null)
                        Text(metadata.fileName, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // A caption is drawn under its own attachment only when it is not blank.
                metadata.caption?.takeIf { it.isNotBlank() }?.let { LinkedMessageText(it, messageTextStyle(15), AppColors.text) }
            }.also {
                // The overall caption is shown only when the first attachment's caption is null.
                // If that caption is an empty string, it is not null, so a non-blank payload
                // caption is still skipped.
                if (payload.attachments.firstOrNull()?.caption == null && payload.caption.isNotBlank()) {
                    LinkedMessageText(payload.caption, messageTextStyle(15), AppColors.text)
                }
            }
            else -> LinkedMessageText(entity.content, messageTextStyle(15), AppColors.text)
        }
    }
}

/**
 * Fixed slot contents are kept as private values, so each call site passes the same lambda instead
 * of building a new one.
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

/**
 * Title slot of the recipient sheet.
 */
private val broadcastListTitle: @Composable () -> Unit = { Text("Broadcast list") }

/**
 * TextButton content runs in RowScope, so the button labels are typed as RowScope lambdas, unlike
 * the title and menu texts.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

private val deleteBroadcastListDialogTitle: @Composable () -> Unit = { Text("Delete broadcast list?") }

// Confirmation dialog body explaining what happens to already delivered copies.
private val deleteBroadcastListDialogText: @Composable () -> Unit = {
    Text("Recipient copies already sent will remain in their private chats.")
}

private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Button label that reads "Retry broadcast", typed as RowScope content for a TextButton.
 */
private val retryBroadcastButtonText: @Composable RowScope.() -> Unit = { Text("Retry broadcast") }
