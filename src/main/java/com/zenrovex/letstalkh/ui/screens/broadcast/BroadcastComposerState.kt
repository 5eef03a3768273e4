/*
 * Helpers that read and change the broadcast composer's state, which the caller holds in
 * MutableState values and two ConversationDraft objects, one for the text and one for attachments.
 * Every setter on a draft saves it right after the change. stage merges new attachments into the
 * attachment draft or puts a refusal on the status line. send checks that there is something to
 * send, then sends it in a coroutine; isUploading is true while that runs.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The broadcast composer's status line: null while there is nothing to tell. */
internal fun readStatus(statusText: MutableState<String>): String? = statusText.value.takeIf { it.isNotBlank() }

internal fun uploadInProgress(isUploading: MutableState<Boolean>): Boolean = isUploading.value

internal fun pendingAttachments(draft: ConversationDraft): List<PendingMediaAttachment> = draft.attachments

internal fun setPendingAttachments(draft: ConversationDraft, attachments: List<PendingMediaAttachment>) {
    draft.attachments = attachments
    draft.save()
}

internal fun draftMessage(draft: ConversationDraft): String = draft.text

internal fun setDraftMessage(draft: ConversationDraft, value: String) {
    draft.text = value
    draft.save()
}

internal fun sendAllowed(sendEnabled: MutableState<Boolean>): Boolean = sendEnabled.value

internal fun isAttachMenuOpen(attachMenuOpen: MutableState<Boolean>): Boolean = attachMenuOpen.value

internal fun setAttachMenuOpen(attachMenuOpen: MutableState<Boolean>, open: Boolean) {
    attachMenuOpen.value = open
}

internal fun setCameraOpen(openCamera: MutableState<Boolean>, open: Boolean) {
    openCamera.value = open
}

/** Closes the attachment menu and clears the status line. */
internal fun dismissAttachMenu(attachMenuOpen: MutableState<Boolean>, statusText: MutableState<String>) {
    attachMenuOpen.value = false
    statusText.value = ""
}

/** Adds [items] to the attachments waiting to be sent, or says why they do not fit. */
internal fun stage(
    draft: ConversationDraft,
    statusText: MutableState<String>,
    attachmentDraft: ConversationDraft,
    items: List<PendingMediaAttachment>,
) {
    // A null result means the items were refused, so the waiting list is left exactly as it was.
    val combined = attachmentDraft.withAttachments(items)
    if (combined == null) {
        statusText.value = "Too many attachments: up to 50 files within the size limit."
    } else {
        setPendingAttachments(attachmentDraft, combined)
        statusText.value = ""
    }
    draft.save()
}

/**
 * Sends the composer's text, with the waiting attachments when there are any, to every recipient;
 * a failure stays on the status line and the draft is kept.
 */
internal fun send(
    scope: CoroutineScope,
    messageDraft: ConversationDraft,
    attachmentDraft: ConversationDraft,
    isUploading: MutableState<Boolean>,
    statusText: MutableState<String>,
    model: BroadcastChatViewModel,
    listState: LazyListState,
    attachMenuOpen: MutableState<Boolean>,
    isBusy: State<Boolean>,
) {
    val text = draftMessage(messageDraft).trim()
    val attachments = pendingAttachments(attachmentDraft)
    // Nothing happens while busy or when there is nothing to send; for example, text "   " with no
    // attachments trims to empty and returns here.
    if (isBusy.value || (text.isEmpty() && attachments.isEmpty())) return
    attachMenuOpen.value = false
    // Set before launching, and reset only in the finally block, so it covers the whole send
    // whether it succeeds or fails.
    isUploading.value = true
    scope.launch {
        try {
            if (attachments.isEmpty()) model.sendTextMessage(text) else model.sendAttachments(text, attachments)
            // The drafts are cleared only after the send call returns, so a failed send keeps the
            // text and attachments for another try.
            setDraftMessage(messageDraft, "")
            setPendingAttachments(attachmentDraft, emptyList())
            statusText.value = ""
            listState.scrollToItem(0)
        } catch (e: CancellationException) {
            // Rethrown so the coroutine ends as cancelled instead of showing as a failed send; the
            // finally block still clears isUploading.
            throw e
        } catch (e: Exception) {
            // A failure without a message gets this fixed text.
            statusText.value = e.message ?: "Could not send to the broadcast list. Please try again."
        } finally {
            isUploading.value = false
        }
    }
}
