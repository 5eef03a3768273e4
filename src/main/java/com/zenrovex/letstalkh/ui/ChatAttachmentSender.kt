/*
 * Sends pending attachments with a caption to the chat's active peer. When no public key is given,
 * it resolves one from the contacts, then applies the view model's current disappear timer to the
 * send.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.PendingMediaAttachment

internal class ChatAttachmentSender(
    private val peerPublicKeyHex: String,
    private val viewModel: ChatViewModel,
    private val caption: String,
    private val attachments: List<PendingMediaAttachment>,
    private val replyToId: String?,
    private val ghost: Boolean,
) {
    suspend fun invoke() {
        // Without a known key, look the peer up by user id, then by pin
        val peerKey = peerPublicKeyHex.ifBlank {
            (viewModel.contactDao.getContactByUserId(viewModel.activePeerId)
                ?: viewModel.contactDao.getContactByPin(viewModel.activePeerId))
                ?.publicKeyHex.orEmpty()
        }
        // When neither contact lookup matches, the key sent is blank. The timer value is read at
        // send time, so a change made before invocation is used.
        viewModel.repository.sendAttachments(
            peerId = viewModel.activePeerId,
            peerPublicKeyHex = peerKey,
            caption = caption,
            attachments = attachments,
            ttlMs = viewModel.disappearTimerMs.value,
            replyToId = replyToId,
            ghost = ghost,
        )
    }
}
