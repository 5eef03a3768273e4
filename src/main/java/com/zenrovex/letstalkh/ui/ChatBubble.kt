/*
 * Draws the inside of a chat bubble and the view-once viewer. ChatBubbleContent picks one body per
 * message through an ordered set of checks, handing media to DecryptedImage and
 * VoiceMessageBubble, which load URIs through suspend loaders bound to ChatViewModel.
 * GhostMessageViewer loads a received ghost message into local state and shows it in a dimmed
 * dialog that closes when the screen stops.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.LOCAL_MEDIA_PREFIX
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.SharedChatContact
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.repository.OpenedGhostMessage
import com.zenrovex.letstalkh.data.status.StatusProtocol
import com.zenrovex.letstalkh.ui.components.CaptureProtectedImage
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.GhostMessageViewerCleanupEffect
import com.zenrovex.letstalkh.ui.components.GhostMessageViewerDimEffect
import com.zenrovex.letstalkh.ui.components.GhostMessageViewerObserverEffect
import com.zenrovex.letstalkh.ui.components.GhostPlaceholder
import com.zenrovex.letstalkh.ui.components.LinkedMessageText
import com.zenrovex.letstalkh.ui.components.LocalChatCapturePolicy
import com.zenrovex.letstalkh.ui.components.LocalMediaPreview
import com.zenrovex.letstalkh.ui.components.MediaDraftContent
import com.zenrovex.letstalkh.ui.components.MediaReplyQuote
import com.zenrovex.letstalkh.ui.components.ProtectMediaDialogCapture
import com.zenrovex.letstalkh.ui.components.SharedLocationBubble
import com.zenrovex.letstalkh.ui.components.StatusReplyContent
import com.zenrovex.letstalkh.ui.components.TranslatedTextContent
import com.zenrovex.letstalkh.ui.components.TranslationStatus
import com.zenrovex.letstalkh.ui.components.VoicePlaybackControls
import com.zenrovex.letstalkh.ui.components.loadOpenedGhostMessage
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.group.GroupInviteCard
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.launch

/** An image or video attachment, decrypted through [loadUri]; a tap opens it. */
@Composable
fun DecryptedImage(
    metadata: MediaAttachmentMetadata,
    loadUri: suspend (MediaAttachmentMetadata) -> Uri?,
    showOpenAffordance: Boolean = true,
    onOpen: () -> Unit = {},
) {
    // Reloads when the attachment URL changes; a thrown error or a null result leaves the value
    // null, so the progress indicator stays in place of the image.
    val uri by produceState<Uri?>(null, metadata.url) { value = runCatching { loadUri(metadata) }.getOrNull() }
    // Height is held between 80 and 260 dp; the tap handler is attached only when
    // showOpenAffordance is true.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 260.dp)
            .then(if (showOpenAffordance) Modifier.clickable(onClick = onOpen) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        val current = uri
        if (current == null) CircularProgressIndicator(Modifier.size(24.dp))
        else CaptureProtectedImage(current, metadata.fileName, Modifier.fillMaxWidth())
    }
}

/** A voice note attachment with its player; [playback] is the chat's shared player, or null. */
@Composable
fun VoiceMessageBubble(
    metadata: MediaAttachmentMetadata,
    loadUri: suspend (MediaAttachmentMetadata) -> Uri?,
    playback: ChatVoicePlayback?,
    messageId: String,
) {
    // Keyed on the URL, so the retry count starts again at 0 for another attachment; each bump is
    // a key of the load below and restarts it.
    val retry = remember(metadata.url) { mutableIntStateOf(0) }
    // first is the loading flag: (true, null) until the first load ends, then false with the URI,
    // or false with null when loading threw or found nothing.
    val loaded by produceState<Pair<Boolean, Uri?>>(true to null, metadata.url, retry.intValue) {
        value = false to runCatching { loadUri(metadata) }.getOrNull()
    }
    VoicePlaybackControls(
        uri = loaded.second,
        loading = loaded.first,
        onRetry = { retry.intValue++ },
        playback = playback,
        messageId = messageId,
    )
}

/** The content of one message bubble: reply quote, text, media, location or contact card. */
@Composable
internal fun ChatBubbleContent(
    message: MessageEntity,
    model: ChatViewModel,
    playback: ChatVoicePlayback?,
    replyName: (MessageEntity) -> String,
    onOpenSharedContact: (String, Boolean) -> Unit,
    onStopLocation: (String) -> Unit,
    onOpenGroup: (String) -> Unit = {},
    onOpenGhost: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val style = messageTextStyle(15)
    // The quoted message is collected from the model's flow, keyed on replyId; nothing is drawn
    // until a message has been emitted.
    message.replyToId?.let { replyId ->
        val original by produceState<MessageEntity?>(null, replyId) { model.observeReplyMessage(replyId).collect { value = it } }
        original?.let { MediaReplyQuote(it, replyName(it), Modifier.padding(bottom = 6.dp), ChatBubbleCachedReplyUriRef(model)) }
    }
    // The forwarded label is left out in group chats.
    if (message.forwardedFrom != null && !model.isGroup) Text("Forwarded", color = AppColors.muted, style = messageTextStyle(11))
    // Decoded once per content; null sends the message past the media branch below.
    val payload = remember(message.content) { MediaMessagePayload.decode(message.content) }
    when {
        // Branches are checked in order and the first match wins: a local draft still being sent
        // comes before any type check and shows its progress, looked up by messageId, with a
        // retry.
        message.content.startsWith(LOCAL_MEDIA_PREFIX) -> {
            val progress by model.mediaProgress.collectAsStateWithLifecycle()
            MediaDraftContent(message, progress[message.messageId]) { model.retryMedia(message.messageId) }
        }
        // A view-once message shows no content in the chat; the receiver opens it once in the viewer.
        MessagePrivacy.isGhost(message.type) ->
            if (message.isSentByMe) GhostPlaceholder(if (message.type == "GHOST_MEDIA") "Ghost media" else "Ghost message")
            else TextButton(onClick = { onOpenGhost(message.messageId) }) { GhostPlaceholder("Ghost message: tap to view once") }
        message.type == "GROUP_INVITE" -> GroupInviteCard(message, model, onOpenGroup)
        // A location or status reply whose content fails to decode draws nothing here.
        message.type == "LOCATION" -> SharedLocation.decode(message.content)?.let { location ->
            SharedLocationBubble(location, message.isSentByMe) { onStopLocation(message.messageId) }
        }
        // The media flow is remembered per decoded reply, so recomposition does not build a new
        // one; it starts at null.
        message.type == "STATUS_REPLY" -> StatusProtocol.decodeReply(message.content)?.let { reply ->
            val status by remember(reply) { model.observeStatusReplyMedia(reply, message.isSentByMe) }.collectAsStateWithLifecycle(null)
            StatusReplyContent(reply, status)
        }
        payload != null -> {
            payload.attachments.forEachIndexed { index, metadata ->
                when {
                    // Audio is recognised by kind or MIME type and checked first; the shared
                    // player is passed only when MessagePrivacy.canExport allows the message,
                    // otherwise null.
                    metadata.kind == "audio" || metadata.mimeType.startsWith("audio/") ->
                        VoiceMessageBubble(metadata, ChatBubbleRefreshVoicePreviewRef(model), playback.takeIf { MessagePrivacy.canExport(message) }, message.messageId)
                    // Images and videos share the decrypting preview; a tap opens the attachment
                    // in a coroutine of this composition.
                    metadata.mimeType.startsWith("image/") || metadata.mimeType.startsWith("video/") ->
                        DecryptedImage(metadata, ChatBubbleDecryptedUriRefA(model)) {
                            scope.launch { openChatBubbleAttachment(model, metadata, context) }
                        }
                    else -> TextButton(onClick = { scope.launch { openChatBubbleAttachment(model, metadata, context) } }) {
                        // Any other type is a file row with its name; its tap opens the attachment
                        // the same way.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Default.Description, null, tint = AppColors.text)
                            Text(metadata.fileName, color = AppColors.text, style = style)
                        }
                    }
                }
                // Blank captions are skipped, so a caption made only of spaces adds no text.
                payload.captionAt(index).takeIf { it.isNotBlank() }?.let { LinkedMessageText(it, style, AppColors.text) }
            }
            message.translatedContent?.let { Text(it, color = AppColors.muted, style = messageTextStyle(13)) }
        }
        else -> {
            // Content of any other type is first tried as a shared contact card; when that decode
            // fails it is shown as text with its translation.
            val contact = remember(message.content) { SharedChatContact.decode(message.content) }
            if (contact != null) {
                Text(contact.name, color = AppColors.text, style = style)
                Text(contact.pin, color = AppColors.muted, style = messageTextStyle(12))
                TextButton(onClick = { onOpenSharedContact(contact.pin, message.isSentByMe) }) { Text("Open contact", color = AppColors.accent) }
            } else TranslatedTextContent(message.content, message.translatedContent)
        }
    }
    // A generated voice track is played from its stored URI string, with loading false and a no-op
    // retry.
    message.generatedVoiceUri?.let { VoicePlaybackControls(Uri.parse(it), false, {}, playback, message.messageId) }
    val translationPhase by model.translationProgress.collectAsStateWithLifecycle()
    // Status comes from the model's per-message translation map; its retry asks the model to
    // translate this message again.
    TranslationStatus(translationPhase[message.messageId]) { model.translateMessage(message.messageId) }
    if (message.editedAt != null) Text("Edited", color = AppColors.muted, style = messageTextStyle(9))
}

/** A received view-once message, opened (and claimed, so it leaves the chat) once: its text or media until closed, or the app leaves the screen. */
@Composable
internal fun GhostMessageViewer(messageId: String, model: ChatViewModel, onClose: () -> Unit) {
    // Filled by loadOpenedGhostMessage; when error is set it takes precedence over the message in
    // the dialog body.
    val opened = remember { mutableStateOf<OpenedGhostMessage?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Kept current with rememberUpdatedState because the cleanup effect is keyed only on messageId
    // and would otherwise keep the first function.
    val cleanup = rememberUpdatedState(cleanupGhostFunction(model))
    LaunchedEffect(messageId) { loadOpenedGhostMessage(openGhostFunction(model), messageId, opened, error) }
    // Disposal, on leaving or on a new messageId, is handed to GhostMessageViewerCleanupEffect
    // with the opened state.
    DisposableEffect(messageId) { GhostMessageViewerCleanupEffect(opened, cleanup) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Closes the viewer when the screen stops, for example when the app goes to the
        // background, so the message is not left open.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) onClose() }
        owner.lifecycle.addObserver(observer)
        // The effect's disposal result comes from GhostMessageViewerObserverEffect, given the
        // owner and the observer added above.
        GhostMessageViewerObserverEffect(owner, observer)
    }
    // The dialog sets its window's secure flag on each update: under a chat that protects media, it keeps the one ProtectMediaDialogCapture sets.
    val secure = if (LocalChatCapturePolicy.current.protectsMedia) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit
    Dialog(onDismissRequest = onClose, DialogProperties(securePolicy = secure)) {
        // The dialog's window is reached through its view's parent; when that parent is not a
        // DialogWindowProvider the window is null and the dim calls are skipped.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(window) {
            // The previous dim amount is saved before 0.95 is set and passed to
            // GhostMessageViewerDimEffect with the window.
            val previous = window?.attributes?.dimAmount
            window?.setDimAmount(0.95f)
            GhostMessageViewerDimEffect(previous, window)
        }
        ProtectMediaDialogCapture()
        Column(Modifier.background(AppColors.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val message = opened.value?.message
            // Order matters: an error replaces everything, a null message means loading is still
            // under way, and only GHOST_TEXT is drawn as plain text.
            when {
                error.value != null -> Text(error.value.orEmpty(), color = AppColors.text)
                message == null -> CircularProgressIndicator(Modifier.size(24.dp))
                message.type == "GHOST_TEXT" -> Text(message.content, color = AppColors.text, style = messageTextStyle(15))
                else -> {
                    val payload = MediaMessagePayload.decode(message.content)
                    // Opened URIs and payload attachments are paired by index; a URI with no
                    // attachment at that index gets an empty MIME type and file name and goes to
                    // the general preview.
                    opened.value?.mediaUris.orEmpty().forEachIndexed { index, uri ->
                        val attachment = payload?.attachments?.getOrNull(index)
                        if (attachment?.kind == "audio" || attachment?.mimeType.orEmpty().startsWith("audio/")) VoicePlaybackControls(uri, false)
                        else LocalMediaPreview(uri, attachment?.mimeType.orEmpty(), attachment?.fileName.orEmpty(), Modifier.fillMaxWidth().height(320.dp))
                        payload?.captionAt(index)?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.text, style = messageTextStyle(15)) }
                    }
                }
            }
            TextButton(onClick = onClose) { Text("Close", color = AppColors.accent) }
        }
    }
}
