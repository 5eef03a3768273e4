/*
 * Builds a coroutine block that queues a recorded voice note for a peer and then updates the
 * draft. On success it clears the reply and ghost state only when they still match what was sent.
 * On failure it re-attaches the recording to the draft and posts a notice.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal fun queueVoiceNoteAction(
    viewModel: ChatViewModel,
    file: File,
    peerPublicKeyHex: String,
    replyId: String?,
    isGhost: Boolean,
    replyToMessage: MutableState<MessageEntity?>,
    ghostMode: ConversationDraft,
    attachments: ConversationDraft,
    notice: MutableState<String?>
): suspend CoroutineScope.() -> Unit {
    return {
        val queued = viewModel.queueVoiceNote(
            file = file,
            peerPublicKeyHex = peerPublicKeyHex,
            replyId = replyId,
            ghost = isGhost
        )
        if (queued) {
            // The reply is cleared only if it is still the one that was sent, so a reply picked
            // while queuing stays selected.
            if (replyToMessage.value?.messageId == replyId) {
                replyToMessage.value = null
            }
            // Ghost mode is reset only if it is unchanged since the note was queued.
            if (ghostMode.ghost == isGhost) {
                ghostMode.ghost = false
            }
        } else {
            // Put the recording back into the draft so the user can retry sending it.
            attachments.attachments = attachments.attachments + PendingMediaAttachment(
                uri = Uri.fromFile(file),
                fileName = "Voice note.m4a",
                mimeType = "audio/mp4",
                sizeBytes = file.length(),
                kind = "audio"
            )
            notice.value = "Could not queue the voice note. It’s still attached. Tap Send to try again."
        }
    }
}
