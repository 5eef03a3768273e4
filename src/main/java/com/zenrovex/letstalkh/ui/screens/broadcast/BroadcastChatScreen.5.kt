package com.zenrovex.letstalkh.ui.screens.broadcast

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.media.AudioRecorderHelper
import com.zenrovex.letstalkh.ui.AttachmentMenu
import com.zenrovex.letstalkh.ui.ChatInputBar
import com.zenrovex.letstalkh.ui.PendingAttachments
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import com.zenrovex.letstalkh.ui.components.chatFlowPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.mediaAttachmentFromUri
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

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
