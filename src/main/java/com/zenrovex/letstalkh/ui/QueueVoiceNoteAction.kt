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
    ghostMode: ConversationDraft<Boolean>,
    attachments: ConversationDraft<List<PendingMediaAttachment>>,
    notice: MutableState<String?>
): suspend CoroutineScope.() -> Unit {
    return {
        val queued = viewModel.queueVoiceNote(
            file = file,
            peerPublicKeyHex = peerPublicKeyHex,
            replyId = replyId,
            isGhost = isGhost
        )
        if (queued) {
            // Clear the reply only if it still points at the message this note answered, since
            // another may have been picked meanwhile.
            if (replyToMessage.value?.messageId == replyId) {
                replyToMessage.value = null
            }
            // Reset ghost mode only if it still matches the mode this note was sent with.
            if (ghostMode.value == isGhost) {
                ghostMode.value = false
            }
        } else {
            // Put the recording back into the draft so the user can retry sending it.
            attachments.value = attachments.value + PendingMediaAttachment(
                uri = Uri.fromFile(file),
                fileName = "Voice note.m4a",
                contentType = "audio/mp4",
                fileSize = file.length(),
                kindName = "audio"
            )
            notice.value = "Could not queue the voice note. It’s still attached. Tap Send to try again."
        }
    }
}
