/*
 * Sends one outgoing group message through the ChatRepository passed in. It can first store a
 * local row, then refreshes group info and checks membership and send permission. It makes sure a
 * WebSocket exists and serializes the payload, then encrypts it with the user's own sender key
 * while holding a per-group mutex. Last it snapshots receipt recipients and pushes a wrapper frame
 * over the socket. The message status moves from SENDING to SENT once the socket accepts the
 * frame, or to FAILED on any exception along the way.
 */
package com.zenrovex.letstalkh.data.repository

import android.util.Log
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.group.GroupMessageReceipts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import kotlin.text.Charsets

/** Body of sendGroupMessage — see ChatRepository.sendGroupMessage for the public entry point. */
internal class SendGroupMessageBlock(
    private val existingMessageId: String?,
    private val repository: ChatRepository,
    private val groupId: String,
    private val messageType: String,
    private val disappearAfterMs: Long?,
    private val expiresAtOverride: Long?,
    private val plainText: String,
    private val replyToId: String?,
    private val forwardedFrom: String?,
    private val onQueued: (suspend () -> Unit)?
) {
    /**
     * A non-null existingMessageId marks a resend: the id is reused, the stored timer and expiry
     * are reused unless overridden, and no new row is inserted.
     */
    suspend fun run(scope: CoroutineScope) {
        val messageId = existingMessageId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val existingMessage = existingMessageId?.let { repository.messageDao.getMessageById(it) }

        // Once the chat's fade boundary has passed, no disappearing timer is attached.
        val fadeLock = repository.securePreferences.getFadeEndsAt(groupId)
        // Only these four types get a timer. The duration comes from the argument, else the stored
        // message, else the group's fade hours in milliseconds (2 hours gives 7,200,000). A
        // fadeLock of 0 means no boundary is set.
        val effectiveDuration = if (messageType in setOf("TEXT", "MEDIA", "GHOST_TEXT", "GHOST_MEDIA")) {
            MessagePrivacy.validDuration(
                disappearAfterMs ?: existingMessage?.disappearAfterMs
                    ?: (repository.securePreferences.getFadeDurationHours(groupId) * 3_600_000f).toLong()
            )?.takeIf { fadeLock == 0L || fadeLock > now }
        } else null
        // The expiry is taken from the override first, then the stored message, and only then
        // computed from now, the duration and the fade boundary.
        val expiresAt = expiresAtOverride ?: existingMessage?.expiresAtTimestamp
            ?: MessagePrivacy.sessionExpiry(now, effectiveDuration, fadeLock)

        val message = MessageEntity(
            messageId = messageId,
            peerId = groupId,
            content = plainText,
            timestamp = now,
            isSentByMe = true,
            status = "SENDING",
            type = messageType,
            replyToId = replyToId,
            disappearAfterMs = effectiveDuration,
            expiresAtTimestamp = expiresAt,
            forwardedFrom = forwardedFrom
        )
        
        // 1. Save locally before sending; call signals are not stored.
        if (existingMessageId == null && messageType != "GROUP_CALL_SIGNAL") {
            // The row starts as SENDING so the end of run can raise it to SENT or mark it FAILED.
            // Call signals get no row, so the receipt snapshot below finds nothing for them.
            repository.messageDao.insertMessage(message)
        }

        try {
            // Refresh group info
            repository.groupRepository.get().fetchGroupInfo(groupId).getOrThrow()
            // Enforce active membership and the "Allow all members to send messages" setting.
            run {
                // The user counts as a member if either the stored user id or the PIN matches the
                // member row.
                val me = repository.databaseHolder.groupDao().getMembers(groupId).find {
                    it.memberUserId == repository.securePreferences.getUserId() ||
                        it.memberPin == repository.securePreferences.getPin()
                }
                // A missing member row also fails here, because a null status is not "joined".
                if (me?.status != "joined") {
                    throw IllegalStateException("Join this group before sending messages.")
                }
                if (me.role != "admin") {
                    val settings = repository.databaseHolder.groupSettingsDao().getSettings(groupId)
                    // A missing settings row is treated the same as sending being disallowed for
                    // non-admins.
                    if (settings == null || !settings.allowSendMessages) {
                        throw IllegalStateException("Only admins can send messages in this group.")
                    }
                }
            }
            
            // Up to two connect attempts are made, with waits of 1 s and then 2 s. A socket that
            // is still null is caught only at send time, after encryption.
            if (repository.webSocket == null) {
                repository.connect()
                delay(1000) // Brief wait for handshake
            }
            
            // Re-verify connection before prepare
            if (repository.webSocket == null) {
                repository.connect()
                delay(2000)
            }
            
            // 3. Prepare payload. The report opening travels inside the payload, the commitment beside it.
            val report = repository.outgoingReportProof(messageType, plainText, messageId, expiresAt)
            // The prefix separates media from text. Text is wrapped with version 1 and the report
            // opening. Media JSON is parsed, its version is forced to 1, and it is re-serialized
            // behind the same prefix.
            var payload = if (!plainText.startsWith("letstalkh-media-v1:")) {
                val tp = TextMessagePayload(
                    plainText, messageType, replyToId, forwardedFrom, effectiveDuration, expiresAt,
                    1, report?.opening
                )
                repository.gson.toJson(tp)
            } else {
                // Media payloads keep their prefix
                val mediaData = repository.gson.fromJson(plainText.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
                "letstalkh-media-v1:${repository.gson.toJson(mediaData.copy(version = 1))}"
            }

            // 4. Encrypt with sender key
            val plainBytes = payload.toByteArray(Charsets.UTF_8)

            // Holding the mutex across reading the index, encrypting and persisting the next index
            // keeps two concurrent sends to one group from using the same chain index.
            val sendMutex = repository.groupSendMutexes.getOrPut(groupId) { Mutex() }
            val (msgDto, _) = sendMutex.withLock {
                val ownKeyEntity = repository.ensureOwnSenderKey(groupId)
                Log.d("ChatRepo", "Group send: using sender key id=${ownKeyEntity.id}, index=${ownKeyEntity.currentIndex} for group $groupId")
                val signingPrivateKey = ownKeyEntity.signingPrivateKey
                    ?: throw IllegalStateException("No private key for group")

                // The message is encrypted at the current index, and the next chain key is stored
                // with index + 1. For example, a send at index 5 leaves 6 for the next message.
                val (envelope, newChainKey) = repository.senderKeyProtocol.encrypt(
                    plainBytes, ownKeyEntity.chainKey, ownKeyEntity.currentIndex,
                    signingPrivateKey
                )

                // Persist the advanced chain key and index for the next message.
                repository.databaseHolder.groupSenderKeyDao().advanceChain(
                    id       = ownKeyEntity.id,
                    nextChainKey = newChainKey,
                    nextIndex = ownKeyEntity.currentIndex + 1
                )

                // Binary fields are hex-encoded for JSON. The new chain key paired with the DTO is
                // dropped by the destructuring above.
                SenderKeyEnvelopeDto(
                    ciphertextHex = repository.lazySodium.toHexStr(envelope.ciphertext),
                    chainIndex = envelope.chainIndex,
                    signatureHex = repository.lazySodium.toHexStr(envelope.signature),
                    groupId = groupId
                ) to newChainKey
            }

            // The prefix tags the inner payload kind for the receiver.
            val wsPayload = "GROUP_MESSAGE::" + repository.gson.toJson(msgDto)

            // The report commitment travels in clear beside the encrypted payload, while its
            // opening is inside the ciphertext.
            val outgoingWrapper = OutgoingGroupWsMessage(
                to = groupId,
                messageId = messageId,
                payload = wsPayload,
                sentAt = now,
                expiresAt = expiresAt,
                reportCommitment = report?.commitment
            )
            // Snapshot the receipt recipients for the stored message.
            val storedMessage = repository.messageDao.getMessageById(messageId)
            // Receipts are only snapshotted when a stored row exists, which covers new inserts and
            // resends.
            if (storedMessage != null) {
                val receipts = GroupMessageReceipts(repository.databaseHolder.getDatabase())
                receipts.snapshot(
                    storedMessage,
                    repository.databaseHolder.groupDao().getMembers(groupId),
                    repository.ownReceiptAliases()
                )
            }
            val socket = repository.webSocket
            if (socket != null) {
                // A false return from send is treated as a failure, so the message ends as FAILED.
                if (!socket.send(repository.gson.toJson(outgoingWrapper))) {
                    throw IllegalStateException("WebSocket send returned false")
                }
                // The callback runs only after the socket has accepted the frame.
                onQueued?.invoke()
            } else {
                throw IllegalStateException("WebSocket is null after connect attempt")
            }
            Log.d("ChatRepo", "Group message $messageId queued for delivery to group $groupId")
            // Raise the status to SENT unless it is already further along.
            repository.messageDao.updateMessageStatusIfHigher(messageId, "SENT")

        } catch (e: Exception) {
            Log.e("ChatRepo", "Failed to send group message to $groupId: ${e.message}", e)
            // Every exception lands here, including the membership and permission checks, so the
            // row is set to FAILED regardless of its current status.
            repository.messageDao.updateMessageStatus(messageId, "FAILED")
        }
    }
}
