package com.zenrovex.letstalkh.data.status

import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class StatusRepository @Inject constructor(
    private val statusDao: StatusDao,
    private val contactDao: ContactDao,
    private val chatRepository: ChatRepository,
    private val securePreferences: SecurePreferences
) {
    suspend fun likeStatus(statusId: String) {
        val status = statusDao.getStatusById(statusId)
            ?: throw IllegalStateException("Status is no longer available")
        if (status.userId == SelfId || hasLiked(statusId)) throw IllegalArgumentException("Status already liked")
        val recipient = contactDao.getContactByPin(status.userId)
            ?: contactDao.getContactByUserId(status.userId)
            ?: throw IllegalStateException("Contact is no longer available")
        // Expiry is the status timestamp plus 86,400,000 ms, i.e. 24 hours. Authors on version 0
        // get a text reply instead.
        if (status.engagementVersion >= 1) {
            chatRepository.queueStatusReaction(
                recipient = recipient.userId.ifBlank { recipient.pin },
                statusId = status.id,
                expiresAtMillis = status.timestamp + 86400000L
            )
        } else {
            // Authors on the oldest protocol only understand a plain text reply.
            reply(statusId, "Liked your status \u2764\ufe0f")
        }
        // Marked only after the reaction is queued or the reply is sent. If either throws, the
        // like can be retried.
        securePreferences.markStatusLiked(statusId)
    }

    suspend fun reply(statusId: String, text: String, reaction: String? = null) {
        withContext(Dispatchers.IO) {
            val status = statusDao.getStatusById(statusId)
                ?.takeIf { it.userId != SelfId && StatusProtocol.active(it, System.currentTimeMillis()) }
                ?: throw IllegalStateException("This status has expired or was removed.")
            val contact = statusReplyContact(status.userId)
                ?: throw IllegalStateException("This contact is unavailable. Check your connection and try again.")
            // Either identifier being blocked is enough to refuse.
            if (securePreferences.isBlocked(contact.pin) || securePreferences.isBlocked(contact.userId)) {
                throw IllegalArgumentException("This contact is blocked.")
            }
            // An empty or over-16384-character reply and an unknown reaction all fail with the
            // same message.
            val safeText = text.trim().takeIf { it.isNotEmpty() && it.length <= 16384 && (reaction == null || reaction in StatusProtocol.Reactions) }
                ?: throw IllegalArgumentException("Enter a reply.")
            val payload = StatusReply(
                id = status.id,
                to = contact.userId.ifBlank { contact.pin },
                kind = status.type,
                preview = StatusProtocol.summary(status),
                timestamp = status.timestamp,
                text = safeText,
                reaction = reaction
            )
            if (!chatRepository.sendStatusReply(
                    contact = contact,
                    payload = payload,
                    durableProtocol = status.engagementVersion >= 2
                )
            ) {
                throw IllegalStateException("Could not send your reply. Please try again.")
            }
            // The reaction is saved only after the send succeeds.
            if (reaction != null) securePreferences.saveBackupValue("status_reaction_$statusId", reaction)
        }
    }

    /**
     * Looks up locally, refreshes contacts once, then tries again. A contact with a blank public
     * key counts as missing.
     */
    private suspend fun statusReplyContact(ownerId: String): ContactEntity? {
        findContact(ownerId)?.let { return it }
        chatRepository.refreshContactsForStatusReply()
        return findContact(ownerId)
    }

    private suspend fun findContact(ownerId: String): ContactEntity? =
        (contactDao.getContactByPin(ownerId) ?: contactDao.getContactByUserId(ownerId))
            ?.takeIf { it.publicKeyHex.isNotBlank() }

    suspend fun screenshot(statusId: String) {
        withContext(Dispatchers.IO) {
            // Missing, own, expired or unknown-contact statuses are skipped silently, with no
            // error.
            val status = statusDao.getStatusById(statusId)
                ?.takeIf { it.userId != SelfId && StatusProtocol.active(it, System.currentTimeMillis()) }
                ?: return@withContext
            val contact = contactDao.getContactByPin(status.userId)
                ?: contactDao.getContactByUserId(status.userId)
                ?: return@withContext
            if (status.engagementVersion >= 2) {
                chatRepository.queueStatusScreenshot(
                    recipient = contact.userId,
                    statusId = status.id,
                    expiresAtMillis = status.timestamp + 86400000L
                )
                return@withContext
            }
            // Authors below version 2 get a text notice. This can still throw from reply, for
            // example when the contact is blocked.
            reply(statusId, "Took a screenshot of your status")
        }
    }

}

/**
 * Owner id that marks the user's own statuses.
 */
private const val SelfId = "MY_STATUS"
