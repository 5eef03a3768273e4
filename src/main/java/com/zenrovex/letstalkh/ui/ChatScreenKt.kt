/*
 * Holds the fixed pieces of the chat screen as private top-level composable lambdas: icons with
 * their accessibility labels, sizes and tints, and text for titles, dialog bodies, menu entries
 * and buttons. Each val can be passed directly as a slot argument to a Material3 component. Two
 * shapes appear: plain () -> Unit for icon, title, body and menu slots, and RowScope.() -> Unit
 * for button content. None reads screen state or takes parameters, so they share no state and need
 * no call order. Their only runtime inputs are drawable resources, AppColors and the
 * messageTextStyle helper, all read when a lambda runs.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.call.VoiceCallManager
import com.zenrovex.letstalkh.data.AppSetting
import com.zenrovex.letstalkh.data.IdentityField
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.SharedChatContact
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.network.AppConfiguration
import com.zenrovex.letstalkh.media.AudioRecorderHelper
import com.zenrovex.letstalkh.service.LiveLocationService
import com.zenrovex.letstalkh.ui.components.ChatCameraEditor
import com.zenrovex.letstalkh.ui.components.ChatCaptureScope
import com.zenrovex.letstalkh.ui.components.ChatMessageFrame
import com.zenrovex.letstalkh.ui.components.ChatOverflowMenu
import com.zenrovex.letstalkh.ui.components.ChatSearchControls
import com.zenrovex.letstalkh.ui.components.ChatTool
import com.zenrovex.letstalkh.ui.components.ChatToolDialog
import com.zenrovex.letstalkh.ui.components.ChatWallpaper
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import com.zenrovex.letstalkh.ui.components.DeleteMessageDialog
import com.zenrovex.letstalkh.ui.components.FadeMessagesScreen
import com.zenrovex.letstalkh.ui.components.FadeModeNotice
import com.zenrovex.letstalkh.ui.components.FutureDatePicker
import com.zenrovex.letstalkh.ui.components.FutureTimePicker
import com.zenrovex.letstalkh.ui.components.GhostSendButtonPointerHandler
import com.zenrovex.letstalkh.ui.components.HideChatSheet
import com.zenrovex.letstalkh.ui.components.HiddenChatGate
import com.zenrovex.letstalkh.ui.components.LocalAppConfiguration
import com.zenrovex.letstalkh.ui.components.LocalMediaPreview
import com.zenrovex.letstalkh.ui.components.MediaReplyQuote
import com.zenrovex.letstalkh.ui.components.MessageDetailsDialog
import com.zenrovex.letstalkh.ui.components.MessageSelectionMenu
import com.zenrovex.letstalkh.ui.components.PinnedMessageBar
import com.zenrovex.letstalkh.ui.components.ScreenshotModeDialog
import com.zenrovex.letstalkh.ui.components.canCopyMessage
import com.zenrovex.letstalkh.ui.components.copyMessages
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.components.rememberChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.rememberPinnedMessages
import com.zenrovex.letstalkh.ui.components.scheduleTimestamp
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel
import com.zenrovex.letstalkh.ui.screens.home.FutureRecipient
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable slot content lambdas for [ChatScreen].
 *
 * Icons, text labels and button slots that capture nothing are kept as
 * file-level vals so each recomposition passes the same object.
 */
private val messageIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Chat, "Message", tint = Color.White)
}

/**
 * With no modifier, Icon uses its default 24 dp size; only the slots below that pass Modifier.size
 * draw smaller.
 */
private val callIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Phone, "Call", tint = Color.White)
}

private val videoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Videocam, "Video", tint = Color.White)
}

/**
 * Text labels that set no style take the ambient LocalTextStyle, so a title or button label picks
 * up the styling of the dialog or button it is placed in.
 */
private val autoTranslateSettingsTitle: @Composable () -> Unit = {
    Text("Auto-Translate Settings")
}

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so this can be passed
 * straight in as button content; the Text ignores the receiver.
 */
private val allChatsButtonText: @Composable RowScope.() -> Unit = {
    Text("All Chats")
}

private val thisChatOnlyButtonText: @Composable RowScope.() -> Unit = {
    Text("This Chat Only")
}

private val setChatLanguageText: @Composable () -> Unit = {
    Text("Set Chat Language")
}

private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close")
}

private val notificationSettingsText: @Composable () -> Unit = {
    Text("Notification Settings")
}

private val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save")
}

/**
 * Uses the same ArrowBack image as closeSearchIcon and backIcon, so only the contentDescription,
 * which screen readers announce, tells them apart.
 */
private val cancelSelectionIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Cancel selection",
        tint = Color.White,
    )
}

/**
 * 20 dp is smaller than Icon's 24 dp default, and the action icons from here through forwardIcon
 * all share that size.
 */
private val copySelectedIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ContentCopy,
        "Copy selected messages",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val replyIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Reply,
        "Reply",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

/**
 * painterResource loads the drawable by resource ID and may only be called during composition, so
 * it has to run inside the lambda rather than in a plain top-level val. The white tint replaces
 * the drawable's own colors and keeps its alpha.
 */
private val translateIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.translate),
        "Translate",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val voiceToTextIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.voicetotext),
        "Voice to Text",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val textToVoiceIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.texttovoice),
        "Text to Voice",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        "Delete",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val forwardIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Forward,
        "Forward",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val retryLocationButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry location")
}

private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text("Done")
}

/**
 * Same Delete image as deleteIcon, but with its own label and a fixed non-white tint, so the two
 * cannot be swapped without changing how they look.
 */
private val deleteRecordingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        "Delete recording",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFD32F2F),
    )
}

private val sendVoiceNoteIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        "Send voice note",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

/**
 * AppColors.text is read each time the lambda runs rather than once when the file loads. At 22 dp
 * this icon sits between the 20 dp action icons and the 24 dp default.
 */
private val attachmentsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.AddCircleOutline,
        "Attachments",
        modifier = Modifier.size(22.dp),
        tint = AppColors.text,
    )
}

/**
 * Image applies no tint, so the send drawable keeps its own colors, unlike the Icon slots; its
 * "Send" description is still announced.
 */
private val sendImage: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.sendbutton),
        contentDescription = "Send",
        modifier = Modifier.size(24.dp),
    )
}

private val retryDownloadButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry download")
}

/**
 * No tint is given, so Icon falls back to LocalContentColor from the surrounding container instead
 * of the white used elsewhere.
 */
private val previewAudioIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, "Preview audio")
}

private val previousButtonText: @Composable RowScope.() -> Unit = {
    Text("Previous")
}

private val nextButtonText: @Composable RowScope.() -> Unit = {
    Text("Next")
}

/**
 * Same text as doneButtonText but a separate lambda, so changing one label leaves the other
 * untouched.
 */
private val doneSettingsButtonText: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val closeSearchIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close search", tint = Color.White)
}

/**
 * The explicit color argument takes precedence over any color set in the style from
 * messageTextStyle(14). White at 0.7 alpha renders as a dimmed white.
 */
private val keywordPlaceholderText: @Composable () -> Unit = {
    Text(
        "Keyword or sentence",
        color = Color.White.copy(alpha = 0.7f),
        style = messageTextStyle(14),
    )
}

private val clearKeywordsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Clear keywords", tint = Color.White)
}

/**
 * The 14 dp padding is on the Text's own modifier, so it adds space around the text inside
 * whatever parent holds it. The explicit size and weight override the ambient style.
 * TextAlign.Center only shows when the text wraps or is narrower than its box.
 */
private val blockedNotice: @Composable () -> Unit = {
    Text(
        "🚫 You have blocked this user. Tap to Unblock.",
        modifier = Modifier.padding(14.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

private val viewMembershipButtonText: @Composable RowScope.() -> Unit = {
    Text("View membership and permissions")
}

/**
 * Both parts of the message and the separator are one Text, so the whole line acts as a single
 * button label.
 */
private val repairEncryptionText: @Composable RowScope.() -> Unit = {
    Text("Message could not be decrypted · Repair encryption")
}

private val shareContactTitle: @Composable () -> Unit = {
    Text("Share contact?")
}

private val sendContactButtonText: @Composable RowScope.() -> Unit = {
    Text("Send contact")
}

/**
 * One of three separate "Cancel" lambdas, together with cancelExitButtonText and
 * cancelTranscribeButtonText.
 */
private val cancelContactButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", tint = Color.White)
}

private val leaveGroupBody: @Composable () -> Unit = {
    Text("You will no longer receive new messages from this group.")
}

private val exitGroupTitle: @Composable () -> Unit = {
    Text("Exit group?")
}

private val exitButtonText: @Composable RowScope.() -> Unit = {
    Text("Exit")
}

private val cancelExitButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val transcribeTitle: @Composable () -> Unit = {
    Text("Transcribe this voice note?")
}

/**
 * A single Text with no maxLines limit, so the long notice wraps over as many lines as the dialog
 * body allows.
 */
private val transcribeDisclaimerText: @Composable () -> Unit = {
    Text("LetsTalkh will decrypt this note on your phone and send it over HTTPS to its VPS. The server processes the audio and text in memory. Your chat saves the transcript on this phone.")
}

private val transcribeButtonText: @Composable RowScope.() -> Unit = {
    Text("Transcribe")
}

private val cancelTranscribeButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Same image and tint as closeSearchIcon; only the description differs.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "More", tint = Color.White)
}

private val notificationsText: @Composable () -> Unit = {
    Text("Notifications")
}

private val reportText: @Composable () -> Unit = {
    Text("Report")
}

/**
 * A plain () -> Unit, like notificationsText and reportText, so it fits a menu item's text
 * parameter rather than a button's RowScope content.
 */
private val hideChatText: @Composable () -> Unit = {
    Text("Hide chat")
}

/**
 * A 1:1 chat, the notes chat ("letsnote") or, through GroupChatScreen, a group: the messages with
 * their actions, the composer with attachments, voice notes, locations and contact cards, and the
 * chat tools. A share from another app ([incomingShare]) or a diagnostic report lands in the
 * composer once.
 */
@Composable
fun ChatScreen(
    model: ChatViewModel,
    callManager: VoiceCallManager,
    title: String,
    onBack: () -> Unit,
    onNavigateToGroupInfo: (String) -> Unit = {},
    onStartCall: (Boolean) -> Unit = {},
    onOpenSharedContact: (String, Boolean) -> Unit = { _, _ -> },
    incomingShare: Intent? = null,
    incomingDiagnosticReport: File? = null,
    onIncomingShareConsumed: () -> Unit = {},
    onOpenGroup: (String) -> Unit = {},
) {
    val prefs = model.preferences
    val peerId = model.activePeerId
    if (HiddenChatGate(peerId, onBack, prefs)) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chatHistory = model.chatHistory.collectAsLazyPagingItems()
    val peerName by model.peerDisplayName.collectAsStateWithLifecycle()
    val peerPhoto by model.peerProfilePicUrl.collectAsStateWithLifecycle()
    val peerInitials by model.peerInitials.collectAsStateWithLifecycle()
    val presence by model.peerPresenceLabel.collectAsStateWithLifecycle()
    val typing by model.typingLabel.collectAsStateWithLifecycle()
    val removedFromGroup by model.removedFromGroup.collectAsStateWithLifecycle()
    val sendPermission by model.sendPermission.collectAsStateWithLifecycle()
    val fadeTimer by model.disappearTimerMs.collectAsStateWithLifecycle()
    val identitySharing by model.contactIdentitySharing.collectAsStateWithLifecycle()
    val contacts by model.allContacts.collectAsStateWithLifecycle()
    val preferencesVersion by prefs.observeChatPreferences().collectAsState(initial = 0L)
    val muted = remember(preferencesVersion) { prefs.isChatMuted(peerId) }
    val blocked = remember(preferencesVersion) { prefs.isBlocked(peerId) }
    val fontScale = remember(preferencesVersion) { prefs.getChatFontScale(peerId) }
    val wallpaper = remember(preferencesVersion) { prefs.getChatWallpaper(peerId) }
    val capturePolicy = remember(preferencesVersion) { prefs.getScreenshotPolicy(peerId) }
    val remoteCapturePolicy = remember(preferencesVersion) { prefs.getRemoteScreenshotPolicy(peerId) }
    val draft = rememberConversationDraft(prefs, peerId)
    val replyTo = model.draftReply
    val editing = remember { mutableStateOf<MessageEntity?>(null) }
    val selected = remember { mutableStateListOf<String>() }
    val deletingIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val attachNotice = remember { mutableStateOf("") }
    val tool = remember { mutableStateOf<ChatTool?>(null) }
    val reportMessageId = remember { mutableStateOf<String?>(null) }
    val showFade = remember { mutableStateOf(false) }
    val openGhost = remember { mutableStateOf<String?>(null) }
    val showHide = remember { mutableStateOf(false) }
    val showProfile = remember { mutableStateOf(false) }
    val showScreenshotMode = remember { mutableStateOf(false) }
    val showExitGroup = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showForward = remember { mutableStateOf(false) }
    val showContactPicker = remember { mutableStateOf(false) }
    val contactToShare = remember { mutableStateOf<ContactEntity?>(null) }
    val showLocation = remember { mutableStateOf(false) }
    val attachMenuOpen = remember { mutableStateOf(false) }
    val detailsMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val searching = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchDate = remember { mutableStateOf<LocalDate?>(null) }
    val pinnedIds = remember(preferencesVersion) { prefs.getPinnedMessages(peerId) }
    val pinnedMessages by rememberPinnedMessages(pinnedIds, model::observeExportableMessages)
    val showCamera = remember { mutableStateOf(false) }
    val translating = remember { mutableStateOf(false) }
    val transcribing = remember { mutableStateOf<String?>(null) }
    val futureDate = remember { mutableStateOf<LocalDate?>(null) }
    val pickingFutureDate = remember { mutableStateOf(false) }
    val savingIdentity = remember { mutableStateOf<IdentityField?>(null) }
    val identityToast = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // A message that arrives while the newest ones are in view comes into view too.
    val newestId = if (chatHistory.itemCount > 0) chatHistory.peek(0)?.messageId else null
    LaunchedEffect(newestId) { if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0) }
    val playback = rememberChatVoicePlayback(peerId)
    val audioRecorder = remember { AudioRecorderHelper(context) }
    DisposableEffect(audioRecorder) {
        onDispose { if (audioRecorder.isRecording.value) audioRecorder.cancelRecording() }
    }

    LaunchedEffect(peerId) { model.onChatVisible() }
    LaunchedEffect(peerId) { prefs.observeChatPreferences().collect(PeerTranslationCollector<Long>(model)) }
    TypingComposerActivity(model, draft.text, focused = true, enabled = !blocked, activity = model::composerActivity, stop = model::stopTyping)
    LaunchedEffect(incomingShare, incomingDiagnosticReport) {
        if (incomingShare == null && incomingDiagnosticReport == null) return@LaunchedEffect
        runCatching {
            withContext(Dispatchers.IO) {
                importIncomingShare(
                    incomingDiagnosticReport, context, 50 - draft.attachments.size,
                    prefs.maxAttachmentBytes - draft.attachments.sumOf { it.sizeBytes }, incomingShare,
                )
            }
        }.onSuccess { (text, items) ->
            if (text.isNotBlank()) draft.text = text
            addAttachments(prefs, draft, draft, attachNotice, items)
        }.onFailure { notice.value = it.message }
        onIncomingShareConsumed()
    }
    LaunchedEffect(attachNotice.value) { if (attachNotice.value.isNotEmpty()) { notice.value = attachNotice.value; attachNotice.value = "" } }
    LaunchedEffect(identityToast.value) { if (identityToast.value.isNotEmpty()) { notice.value = identityToast.value; identityToast.value = "" } }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickGalleryAttachments(uris, context, prefs, draft, draft, attachNotice) }
    }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickFileAttachments(uris, context, prefs, draft, draft, attachNotice) }
    }
    val audioFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickFileAttachments(uris, context, prefs, draft, draft, attachNotice) }
    }
    val wallpaperLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) prefs.setChatWallpaper(peerId, uri.toString())
    }
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) showLocation.value = true
        else notice.value = context.getString(R.string.media_location_permission_required)
    }

    fun selectedMessages(): List<MessageEntity> =
        (0 until chatHistory.itemCount).mapNotNull { chatHistory.peek(it) }.filter { it.messageId in selected }

    fun send() {
        val text = draft.text
        val reply = replyTo.value
        val edited = editing.value
        if (edited != null) {
            if (text.isBlank()) return
            scope.launch { editMessageFromInput(model, edited, null, text) }
            editing.value = null
            draft.text = ""
            return
        }
        if (draft.attachments.isNotEmpty()) {
            model.sendAttachments(text, draft.attachments, replyToId = reply?.messageId, ghost = draft.ghost)
            draft.attachments = emptyList()
        } else {
            if (text.isBlank()) return
            model.sendTextMessage(text, replyToId = reply?.messageId, ghost = draft.ghost)
        }
        draft.text = ""
        draft.ghost = false
        replyTo.value = null
        draft.save()
        scope.launch { listState.scrollToItem(0) }
    }

    fun onTool(picked: ChatTool) {
        when (picked) {
            ChatTool.SEARCH -> searching.value = true
            ChatTool.PROFILE -> if (model.isGroup) onNavigateToGroupInfo(peerId) else showProfile.value = true
            ChatTool.FADE -> showFade.value = true
            ChatTool.HIDE -> showHide.value = true
            ChatTool.EXIT -> showExitGroup.value = true
            ChatTool.REPAIR_ENCRYPTION -> scope.launch(block = requestSessionRepairAction(model, notice))
            ChatTool.FUTURE -> pickingFutureDate.value = true
            else -> { reportMessageId.value = null; tool.value = picked }
        }
    }

    if (showFade.value) {
        FadeMessagesScreen(initialDuration = fadeTimer, onBack = { showFade.value = false }, onActivate = fadeDurationFunction(model))
        return
    }

    BackHandler(enabled = selected.isNotEmpty() || searching.value) {
        if (selected.isNotEmpty()) selected.clear() else { searching.value = false; searchQuery.value = ""; searchDate.value = null; model.searchMessages("") }
    }

    ChatCaptureScope(minOf(capturePolicy, remoteCapturePolicy ?: capturePolicy)) {
        Column(Modifier.fillMaxSize().background(AppColors.background)) {
            // Top bar: selection actions, the search field, or the chat's title and tools.
            Row(
                Modifier.fillMaxWidth().background(AppColors.accent).padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when {
                    selected.isNotEmpty() -> {
                        val messages = selectedMessages()
                        val single = messages.singleOrNull()
                        IconButton(onClick = { selected.clear() }, content = cancelSelectionIcon)
                        Text("${selected.size}", color = Color.White, modifier = Modifier.weight(1f))
                        if (messages.any(::canCopyMessage)) IconButton(onClick = {
                            copyMessages(context, messages, model::senderName)
                            selected.clear()
                            notice.value = "Copied"
                        }, content = copySelectedIcon)
                        if (single != null) IconButton(onClick = { replyTo.value = single; selected.clear() }, content = replyIcon)
                        if (single?.type == "TEXT" && !single.isSentByMe) IconButton(onClick = { model.translateMessage(single.messageId); translating.value = true; selected.clear() }, content = translateIcon)
                        if (single != null && MediaMessagePayload.decode(single.content)?.voiceAttachmentForTranscription() != null) IconButton(onClick = { transcribing.value = single.messageId; selected.clear() }, content = voiceToTextIcon)
                        if (single?.type == "TEXT") IconButton(onClick = { model.talkAndFlipTextToVoice(single.messageId); selected.clear() }, content = textToVoiceIcon)
                        IconButton(onClick = { showDelete.value = true }, content = deleteIcon)
                        if (single != null && MessagePrivacy.canExport(single)) IconButton(onClick = { showForward.value = true }, content = forwardIcon)
                        MessageSelectionMenu(
                            message = single,
                            pinned = single?.messageId in pinnedIds,
                            onEdit = {
                                single?.let { editing.value = it; draft.text = it.content }
                                selected.clear()
                            },
                            onCopy = { copyMessages(context, messages, model::senderName); selected.clear() },
                            onStar = { model.starMessages(selected.toList()); selected.clear() },
                            onPin = { single?.let { prefs.setMessagePinned(peerId, it.messageId, it.messageId !in pinnedIds) }; selected.clear() },
                            onReport = { reportMessageId.value = single?.messageId; tool.value = ChatTool.REPORT; selected.clear() },
                            onDetails = { detailsMessage.value = single; selected.clear() },
                            onDownload = { model.downloadMedia(selected.toList()) { notice.value = "Downloaded $it" }; selected.clear() },
                        )
                    }
                    searching.value -> {
                        IconButton(onClick = { searching.value = false; searchQuery.value = ""; searchDate.value = null; model.searchMessages("") }, content = closeSearchIcon)
                        TextField(
                            value = searchQuery.value,
                            onValueChange = { searchQuery.value = it; model.searchMessages(it, searchDate.value) },
                            modifier = Modifier.weight(1f),
                            placeholder = keywordPlaceholderText,
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            ),
                        )
                        if (searchQuery.value.isNotEmpty()) IconButton(onClick = { searchQuery.value = ""; model.searchMessages("", searchDate.value) }, content = clearKeywordsIcon)
                    }
                    else -> {
                        IconButton(onClick = onBack, content = backIcon)
                        ContactAvatar(peerPhoto, peerName, peerInitials, 36.dp)
                        Column(Modifier.weight(1f).padding(start = 8.dp).clickable { onTool(ChatTool.PROFILE) }) {
                            Text(title.ifBlank { peerName }, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                            val subtitle = typing.ifBlank { presence }
                            if (subtitle.isNotBlank()) Text(subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1)
                        }
                        if (peerId != "letsnote" && !removedFromGroup) {
                            IconButton(onClick = { onStartCall(false) }, content = callIcon)
                            IconButton(onClick = { onStartCall(true) }, content = videoIcon)
                        }
                        ChatOverflowMenu(
                            muted = muted,
                            blocked = blocked,
                            group = model.isGroup,
                            removedFromGroup = removedFromGroup,
                            repairAvailable = !model.isGroup && peerId != "letsnote",
                            onAction = ::onTool,
                        )
                    }
                }
            }

            if (searching.value) ChatSearchControls(searchDate.value, chatHistory.itemCount, listState.firstVisibleItemIndex,
                onDate = { searchDate.value = it; model.searchMessages(searchQuery.value, it) },
                onPrevious = { scope.launch { listState.scrollToItem(listState.firstVisibleItemIndex - 1) } },
                onNext = { scope.launch { listState.scrollToItem(listState.firstVisibleItemIndex + 1) } })
            PinnedMessageBar(pinnedMessages, onJump = { id -> scope.launch { model.messagePosition(id)?.let { listState.scrollToItem(it) } } }, onUnpin = { prefs.setMessagePinned(peerId, it, false) })
            // Messages, newest at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                ChatWallpaper(Modifier.fillMaxSize(), wallpaper)
                val density = LocalDensity.current
                CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * fontScale)) {
                    LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                        items(chatHistory.itemCount, key = chatHistory.itemKey { it.messageId }) { index ->
                            val message = chatHistory[index] ?: return@items
                            if (message.type == "FADE_NOTICE") {
                                FadeModeNotice(message.content) { showFade.value = true }
                                return@items
                            }
                            val isSelected = message.messageId in selected
                            ChatMessageFrame(
                                message = message,
                                peerName = model.senderName(message),
                                peerPhoto = model.senderPhoto(message),
                                selected = isSelected,
                                onClick = {
                                    if (selected.isNotEmpty()) {
                                        if (isSelected) selected.remove(message.messageId) else selected.add(message.messageId)
                                    }
                                },
                                onLongClick = { if (isSelected) selected.remove(message.messageId) else selected.add(message.messageId) },
                                onReact = { emoji ->
                                    scope.launch {
                                        if (emoji == null) runCatching { model.react(message.messageId, null) }.onSuccess { selected.clear() }
                                        else reactToMessage(model, message, emoji, selected, notice)
                                    }
                                },
                                showTimestamp = true,
                            ) {
                                ChatBubbleContent(
                                    message = message,
                                    model = model,
                                    playback = playback,
                                    replyName = model::senderName,
                                    onOpenSharedContact = onOpenSharedContact,
                                    onStopLocation = model::stopLocationSharing,
                                    onOpenGroup = onOpenGroup,
                                    onOpenGhost = { openGhost.value = it },
                                )
                            }
                        }
                    }
                }
            }

            notice.value?.let { text ->
                Text(
                    text,
                    modifier = Modifier.fillMaxWidth().background(AppColors.soft).clickable { notice.value = null }.padding(10.dp),
                    color = AppColors.text,
                    fontSize = 13.sp,
                )
            }

            when {
                blocked -> Box(
                    Modifier.fillMaxWidth().background(Color(0xFFB71C1C)).clickable { scope.launch(block = unblockChatAction(model, notice)) },
                    contentAlignment = Alignment.Center,
                ) { blockedNotice() }
                removedFromGroup || sendPermission == GroupSendPermission.RESTRICTED -> Text(
                    if (removedFromGroup) "You are no longer a member of this group." else "Only admins can send messages in this group.",
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    color = AppColors.muted,
                    textAlign = TextAlign.Center,
                )
                else -> {
                    replyTo.value?.let { reply ->
                        MediaReplyQuote(
                            reply, model.senderName(reply), Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            ChatBubbleCachedReplyUriRef(model), onCancel = { replyTo.value = null },
                        )
                    }
                    editing.value?.let {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Editing message", color = AppColors.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = { editing.value = null; draft.text = "" }) { Text("Cancel", color = AppColors.accent) }
                        }
                    }
                    if (draft.attachments.isNotEmpty()) {
                        PendingAttachments(
                            attachments = draft.previewAttachments,
                            captionAt = remember(draft) { attachmentCaptionFunction(draft) },
                            onCaptionChange = remember(draft) { draft::updateAttachmentCaption },
                            pagerState = null,
                            onRemove = { uri -> draft.attachments = draft.attachments.filterNot { it.uri == uri } },
                        )
                    }
                    ChatInputBar(
                        text = draft.text,
                        placeholder = if (draft.attachments.isNotEmpty()) "Add a caption…" else if (draft.ghost) "Ghost message" else "Your message",
                        enterSend = remember(preferencesVersion) { prefs.getAppSetting(AppSetting.ENTER_SEND) == "true" },
                        onTextChange = { draft.text = it },
                        allowRecordingWhileMessageDraft = false,
                        onAttachClick = { attachMenuOpen.value = !attachMenuOpen.value },
                        ghost = draft.ghost,
                        onGhostChange = { draft.ghost = it; draft.save() },
                        audioRecorder = audioRecorder,
                        onRecordingFinished = { file ->
                            val reply = replyTo.value
                            scope.launch(block = queueVoiceNoteAction(model, file, "", reply?.messageId, draft.ghost, replyTo, draft, draft, notice))
                        },
                        onRequestAudioPermission = { audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                        onSend = ::send,
                        attachmentUri = null,
                    )
                    if (attachMenuOpen.value) {
                        AttachmentMenu(
                            onCameraClick = { attachMenuOpen.value = false; showCamera.value = true },
                            onGalleryClick = {
                                attachMenuOpen.value = false
                                galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                            },
                            onDocumentClick = { attachMenuOpen.value = false; documentLauncher.launch(arrayOf("*/*")) },
                            onAudioClick = { attachMenuOpen.value = false; audioFileLauncher.launch("audio/*") },
                            onAnyClick = { attachMenuOpen.value = false; documentLauncher.launch(arrayOf("*/*")) },
                            onDismiss = { attachMenuOpen.value = false },
                            onLocationClick = {
                                attachMenuOpen.value = false
                                val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                                    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                                }
                                if (granted) showLocation.value = true
                                else locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                            },
                            onContactClick = { attachMenuOpen.value = false; showContactPicker.value = true },
                        )
                    }
                }
            }
        }
        openGhost.value?.let { GhostMessageViewer(it, model) { openGhost.value = null } }
    }

    tool.value?.let { open ->
        ChatToolDialog(
            tool = open, peerId = peerId, peerName = peerName, viewModel = model, preferences = prefs,
            reportMessageId = reportMessageId.value,
            onChooseWallpaper = { tool.value = null; wallpaperLauncher.launch("image/*") },
            onDismiss = { tool.value = null },
        )
    }
    if (showHide.value) {
        val contact = contacts.firstOrNull { it.userId == peerId || it.pin == peerId }
        HideChatSheet(
            peerIds = setOfNotNull(peerId, contact?.userId, contact?.pin),
            displayName = peerName,
            peerPin = contact?.pin ?: peerId,
            onDismiss = { showHide.value = false },
            onSuccess = { showHide.value = false; onBack() },
        )
    }
    if (showDelete.value) {
        val messages = selectedMessages()
        DeleteMessageDialog(
            canUnsend = messages.isNotEmpty() && messages.all { it.isSentByMe },
            onDismiss = { showDelete.value = false },
            onDelete = { forEveryone ->
                deletingIds.value = selected.toList()
                removeDeletingMessages(model, selected, deletingIds, forEveryone)
                showDelete.value = false
            },
        )
    }
    detailsMessage.value?.let { MessageDetailsDialog(it) { detailsMessage.value = null } }
    if (showCamera.value) ChatCameraEditor(onDismiss = { showCamera.value = false }) { caption, items ->
        (draft.withAttachments(items) != null).also { if (it) { addAttachments(prefs, draft, draft, attachNotice, items); draft.text = caption } }
    }
    if (translating.value) {
        AlertDialog(
            onDismissRequest = { translating.value = false },
            title = autoTranslateSettingsTitle,
            text = {
                Column {
                    setChatLanguageText()
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        items(AppSetting.languageTags.keys.toList()) { language ->
                            TextButton(onClick = { prefs.setChatLanguage(peerId, language); translating.value = false }) { Text(language) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { prefs.setGlobalAutoTranslateEnabled(true); translating.value = false }, content = allChatsButtonText) },
            dismissButton = { TextButton(onClick = { prefs.setAutoTranslateEnabled(peerId, true); translating.value = false }, content = thisChatOnlyButtonText) },
        )
    }
    val transcriptionAllowed = LocalAppConfiguration.current?.allows(AppConfiguration.SERVER_TRANSCRIPTION) != false
    transcribing.value?.let { id ->
        AlertDialog(
            onDismissRequest = { transcribing.value = null },
            title = transcribeTitle,
            text = transcribeDisclaimerText,
            confirmButton = { TextButton(onClick = { if (transcriptionAllowed) model.talkAndFlipConvert(id) else notice.value = "Voice to text is not available for this account."; transcribing.value = null }, content = transcribeButtonText) },
            dismissButton = { TextButton(onClick = { transcribing.value = null }, content = cancelTranscribeButtonText) },
        )
    }
    if (pickingFutureDate.value) FutureDatePicker(null, onDismiss = { pickingFutureDate.value = false }) { pickingFutureDate.value = false; futureDate.value = it }
    futureDate.value?.let { date ->
        val future = hiltViewModel<FutureMessageViewModel>()
        FutureTimePicker(null, onDismiss = { futureDate.value = null }) { time ->
            futureDate.value = null
            scope.launch {
                runCatching { future.schedule(FutureRecipient(peerId, peerName, group = model.isGroup), draft.text, draft.attachments, scheduleTimestamp(date, time)) }
                    .onSuccess { draft.text = ""; draft.attachments = emptyList(); draft.save(); notice.value = "Message scheduled" }
                    .onFailure { notice.value = it.message }
            }
        }
    }
    if (showForward.value) {
        val messageId = selected.singleOrNull()
        ContactPickerDialog("Forward to", contacts, onDismiss = { showForward.value = false }) { contact ->
            messageId?.let { model.forwardMessage(it, contact.pin, contact.publicKeyHex) }
            showForward.value = false
            selected.clear()
            notice.value = "Forwarded to ${contact.displayName.ifBlank { contact.pin }}"
        }
    }
    if (showContactPicker.value) {
        ContactPickerDialog("Share contact", contacts, onDismiss = { showContactPicker.value = false }) { contact ->
            showContactPicker.value = false
            contactToShare.value = contact
        }
    }
    contactToShare.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactToShare.value = null },
            title = shareContactTitle,
            text = { Text("${contact.displayName.ifBlank { contact.pin }} (${contact.pin})") },
            confirmButton = {
                TextButton(onClick = {
                    SharedChatContact.create(contact.displayName.ifBlank { contact.pin }, contact.pin)?.let { model.sendTextMessage(it.encode()) }
                    contactToShare.value = null
                }, content = sendContactButtonText)
            },
            dismissButton = { TextButton(onClick = { contactToShare.value = null }, content = cancelContactButtonText) },
        )
    }
    if (showLocation.value) {
        LocationPicker(scope, { showLocation.value = false }, { notice.value = it }) { point, liveFor ->
            if (liveFor == null) model.shareLocation(point)
            else LiveLocationService.start(context, peerId, point, liveFor)
        }
    }
    if (showExitGroup.value) {
        AlertDialog(
            onDismissRequest = { showExitGroup.value = false },
            title = exitGroupTitle,
            text = leaveGroupBody,
            confirmButton = { TextButton(onClick = { scope.launch(block = exitGroupAction(model, onBack, notice, showExitGroup)) }, content = exitButtonText) },
            dismissButton = { TextButton(onClick = { showExitGroup.value = false }, content = cancelExitButtonText) },
        )
    }
    if (showProfile.value) {
        val contact = contacts.firstOrNull { it.userId == peerId || it.pin == peerId }
        AlertDialog(
            onDismissRequest = { showProfile.value = false },
            title = { Text(peerName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    contact?.pin?.let { Text(it, color = AppColors.muted) }
                    prefs.getPeerBio(peerId).takeIf(String::isNotBlank)?.let { Text(context.getString(R.string.biodata_label) + ": " + it, color = AppColors.text) }
                    prefs.getPeerQuote(peerId).takeIf(String::isNotBlank)?.let { Text(context.getString(R.string.brainchild_label) + ": " + it, color = AppColors.text) }
                    identitySharing.sharedName?.let { Text(context.getString(R.string.display_name_label) + ": " + it, color = AppColors.text) }
                    identitySharing.sharedEmail?.let { Text(context.getString(R.string.email_id_label) + ": " + it, color = AppColors.text) }
                    if (identitySharing.available) {
                        val toggle = ChangeIdentitySharingFirst(scope, savingIdentity, model, identityToast)
                        Row(Modifier.toggleable(identitySharing.sharingName, savingIdentity.value == null) { toggle(IdentityField.DISPLAY_NAME, it) }, verticalAlignment = Alignment.CenterVertically) {
                            Text("Share my name", modifier = Modifier.weight(1f))
                            Switch(identitySharing.sharingName, null, enabled = savingIdentity.value == null)
                        }
                        Row(Modifier.toggleable(identitySharing.sharingEmail, savingIdentity.value == null) { toggle(IdentityField.EMAIL, it) }, verticalAlignment = Alignment.CenterVertically) {
                            Text("Share my e-mail", modifier = Modifier.weight(1f))
                            Switch(identitySharing.sharingEmail, null, enabled = savingIdentity.value == null)
                        }
                    }
                    TextButton(onClick = { showProfile.value = false; showScreenshotMode.value = true }) { Text("Screenshot mode") }
                }
            },
            confirmButton = { TextButton(onClick = { showProfile.value = false }, content = closeButtonText) },
        )
    }
    if (showScreenshotMode.value) {
        ScreenshotModeDialog(
            initial = capturePolicy,
            onDismiss = { showScreenshotMode.value = false },
            onConfirm = { policy ->
                showScreenshotMode.value = false
                scope.launch { runCatching { model.setScreenshotPolicy(policy) }.onFailure { notice.value = it.message } }
            },
        )
    }
}

/** Picks one of the user's contacts. */
@Composable
private fun ContactPickerDialog(
    title: String,
    contacts: List<ContactEntity>,
    onDismiss: () -> Unit,
    onPick: (ContactEntity) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 430.dp)) {
                items(contacts, key = { it.pin }) { contact ->
                    TextButton(onClick = { onPick(contact) }) { Text(contact.displayName.ifBlank { contact.pin }) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The composer: attachment button, text field and a send button, or a microphone that records a
 * voice note while the field is empty. [attachmentUri] is the attachment whose caption the field
 * edits, if any.
 */
@Composable
fun ChatInputBar(
    text: String,
    placeholder: String,
    enterSend: Boolean = false,
    onTextChange: (String) -> Unit,
    allowRecordingWhileMessageDraft: Boolean,
    onAttachClick: () -> Unit,
    ghost: Boolean = false,
    onGhostChange: ((Boolean) -> Unit)? = null,
    audioRecorder: AudioRecorderHelper,
    onRecordingFinished: (File) -> Unit,
    onRequestAudioPermission: () -> Unit,
    onSend: () -> Unit,
    attachmentUri: android.net.Uri? = null,
) {
    val context = LocalContext.current
    val recording by audioRecorder.isRecording.collectAsStateWithLifecycle()
    val elapsed by audioRecorder.elapsedMs.collectAsStateWithLifecycle()
    LaunchedEffect(recording) {
        while (recording) {
            audioRecorder.pollState()
            kotlinx.coroutines.delay(200)
        }
    }
    Row(
        Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recording) {
            IconButton(onClick = { audioRecorder.cancelRecording() }, content = deleteRecordingIcon)
            Text(
                "Recording %d:%02d".format(elapsed / 60_000, elapsed / 1000 % 60),
                modifier = Modifier.weight(1f),
                color = AppColors.text,
            )
            IconButton(
                onClick = { audioRecorder.stopRecording()?.let(onRecordingFinished) },
                modifier = Modifier.background(AppColors.accent, RoundedCornerShape(50)),
                content = sendVoiceNoteIcon,
            )
            return@Row
        }
        IconButton(onClick = onAttachClick, content = attachmentsIcon)
        TextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(placeholder, style = messageTextStyle(14)) },
            maxLines = 5,
            keyboardOptions = KeyboardOptions(imeAction = if (enterSend) ImeAction.Send else ImeAction.Default),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            shape = RoundedCornerShape(24.dp),
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                focusedContainerColor = AppColors.soft, unfocusedContainerColor = AppColors.soft,
            ),
        )
        Spacer(Modifier.width(4.dp))
        if (text.isBlank() && (attachmentUri == null || allowRecordingWhileMessageDraft)) {
            IconButton(onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    audioRecorder.startRecording()
                } else onRequestAudioPermission()
            }) { Icon(Icons.Default.Mic, "Record voice note", tint = AppColors.accent) }
        }
        // A tap sends; where the chat offers ghost (view-once) messages, a long press opens its switch, a long upward drag turns it on.
        if (onGhostChange == null) return@Row IconButton(onClick = onSend, content = sendImage)
        val ghostMenu = remember { mutableStateOf(false) }
        val currentGhostChange = rememberUpdatedState<(Boolean) -> Unit>(onGhostChange)
        val currentSend = rememberUpdatedState(onSend)
        val ghostGesture = remember { GhostSendButtonPointerHandler(40f, mutableFloatStateOf(0f), mutableStateOf(false), ghostMenu, currentGhostChange, currentSend) }
        Box(Modifier.size(48.dp).pointerInput(Unit, ghostGesture).semantics { onClick { onSend(); true }; onLongClick { ghostMenu.value = true; true } }, contentAlignment = Alignment.Center) {
            sendImage()
            DropdownMenu(ghostMenu.value, onDismissRequest = { ghostMenu.value = false }) {
                DropdownMenuItem(text = { Text(if (ghost) "Ghost message: on" else "Ghost message: off") }, onClick = { onGhostChange(!ghost); ghostMenu.value = false })
            }
        }
    }
}

/** The location picker: it closes, takes the current location and hands it on with the live duration chosen (null: once). */
@Composable
internal fun LocationPicker(scope: CoroutineScope, onDismiss: () -> Unit, onFailed: (String) -> Unit, onPicked: (SharedLocation, Long?) -> Unit) {
    val context = LocalContext.current
    fun share(liveFor: Long?) {
        onDismiss()
        scope.launch {
            runCatching { captureCurrentLocation(context) }.fold(
                onSuccess = { point -> onPicked(point, liveFor) },
                onFailure = { onFailed(context.getString(R.string.media_location_failed)) },
            )
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Share location") },
        text = {
            Column {
                TextButton(onClick = { share(null) }) { Text("Send current location") }
                listOf("15 minutes" to 15 * 60_000L, "1 hour" to 60 * 60_000L, "8 hours" to 8 * 60 * 60_000L).forEach { (label, duration) ->
                    TextButton(onClick = { share(duration) }) { Text("Share live location for $label") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** The attachment choices under the composer; location and contact appear when given. */
@Composable
fun AttachmentMenu(
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onDocumentClick: () -> Unit,
    onAudioClick: () -> Unit,
    onAnyClick: () -> Unit,
    onDismiss: () -> Unit,
    onLocationClick: (() -> Unit)? = null,
    onContactClick: (() -> Unit)? = null,
) {
    BackHandler(onBack = onDismiss)
    val entries = listOfNotNull(
        "Camera" to onCameraClick,
        "Gallery" to onGalleryClick,
        "Document" to onDocumentClick,
        "Audio" to onAudioClick,
        onLocationClick?.let { "Location" to it },
        onContactClick?.let { "Contact" to it },
        "Any file" to onAnyClick,
    )
    LazyRow(
        Modifier.fillMaxWidth().background(AppColors.surface).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(entries) { (label, action) ->
            Surface(onClick = action, shape = RoundedCornerShape(12.dp), color = AppColors.soft) {
                Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = AppColors.text, style = messageTextStyle(13))
            }
        }
    }
}

/** The attachments waiting to be sent, each with its caption and a remove button. */
@Composable
fun PendingAttachments(
    attachments: List<PendingMediaAttachment>,
    captionAt: (Int) -> String,
    onCaptionChange: (Int, android.net.Uri, String) -> Unit,
    pagerState: PagerState?,
    onRemove: (android.net.Uri) -> Unit,
) {
    LazyRow(
        Modifier.fillMaxWidth().background(AppColors.surface).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(attachments.size) { index ->
            val item = attachments[index]
            Column(Modifier.width(120.dp)) {
                Box {
                    LocalMediaPreview(item.uri, item.mimeType, item.fileName, Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 80.dp))
                    IconButton(onClick = { onRemove(item.uri) }, modifier = Modifier.align(Alignment.TopEnd), content = closeIcon)
                }
                Text(item.fileName, maxLines = 1, color = AppColors.text, style = messageTextStyle(11))
                captionAt(index).takeIf { it.isNotBlank() }?.let { Text(it, maxLines = 1, color = AppColors.muted, style = messageTextStyle(10)) }
            }
        }
    }
}
