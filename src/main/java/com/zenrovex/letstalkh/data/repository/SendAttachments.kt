/*
 * Turns picked attachments into a locally stored media message and hands it to
 * prepareAndSendMedia. The message id doubles as a preparation id. It stays in
 * activeMediaPreparations for the whole call and is removed in finally, even if storing or sending
 * throws. The fade duration and expiry come from the peer's secure preferences unless an explicit
 * duration is passed.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MediaDraftItem
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import java.util.UUID

suspend fun ChatRepository.sendAttachments(
    attachments: List<PendingMediaAttachment>,
    existingMessageId: String? = null,
    peerId: String,
    disappearAfterMs: Long?,
    caption: String,
    viewOnce: Boolean,
    scheduledAt: Long? = null,
    replyToId: String? = null,
    forwardedFrom: String? = null,
    onStored: (() -> Unit)? = null,
    peerPublicKeyHex: String,
    onPrepared: (Boolean) -> Unit
) {
    // Empty input returns before any id is registered or any row is stored.
    if (attachments.isEmpty()) return
    val preparationId = existingMessageId ?: UUID.randomUUID().toString()
    activeMediaPreparations += preparationId
    val createdAt = System.currentTimeMillis()
    // A boundary of 0 means the fade window is open-ended. Otherwise the message time, scheduled
    // or created, must fall before it. Without an explicit duration, the stored hours are
    // converted first, so 1.5 hours gives 5,400,000 ms before validDuration checks it.
    val fadeBoundary = securePreferences.getFadeEndsAt(peerId)
    // No fade once the peer's fade window has ended or fading was switched off
    val duration = MessagePrivacy.validDuration(
        disappearAfterMs ?: (securePreferences.getFadeDurationHours(peerId) * 3_600_000f).toLong()
    )?.takeIf { option ->
        fadeBoundary == 0L || fadeBoundary > (scheduledAt ?: createdAt)
    }?.takeIf {
        securePreferences.getFadeChangedAt(peerId) == 0L ||
            securePreferences.getFadeDurationHours(peerId) > 0f
    }
    val trimmedCaption = caption.trim()
    val draftAttachments = attachments.map { attachment ->
            MediaDraftItem(
                source = attachment.uri.toString(),
                fileName = attachment.fileName,
                mimeType = attachment.mimeType,
                sizeBytes = attachment.sizeBytes,
                kind = attachment.kind,
                caption = attachment.caption?.trim()
            )
        }
    val mediaDraft = MediaSendDraft(trimmedCaption, draftAttachments, viewOnce)
    // The content keeps the whole draft as JSON behind a LOCAL_MEDIA:: prefix. Scheduled sends
    // start as PREPARING and immediate ones as SENDING. View-once sends use the GHOST_MEDIA type.
    val local = MessageEntity(
        messageId = preparationId,
        peerId = peerId,
        content = "LOCAL_MEDIA::${gson.toJson(mediaDraft)}",
        timestamp = scheduledAt ?: createdAt,
        isSentByMe = true,
        status = if (scheduledAt != null) "PREPARING" else "SENDING",
        type = if (viewOnce) "GHOST_MEDIA" else "MEDIA",
        replyToId = replyToId,
        disappearAfterMs = duration,
        expiresAtTimestamp = MessagePrivacy.sessionExpiry(scheduledAt ?: createdAt, duration, fadeBoundary),
        forwardedFrom = forwardedFrom,
        scheduledAt = scheduledAt
    )
    try {
        if (existingMessageId == null) messageDao.insertMessage(local) // a broadcast child's row is stored already
        // onStored runs only after the row exists and before media preparation starts.
        onStored?.invoke()

        prepareAndSendMedia(local, mediaDraft, peerPublicKeyHex, onPrepared)
    } finally {
        activeMediaPreparations.remove(preparationId)
    }
}
