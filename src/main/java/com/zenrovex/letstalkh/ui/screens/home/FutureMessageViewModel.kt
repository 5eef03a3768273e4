/*
 * Backs the future-message screen with live lists of pickable recipients and pending scheduled
 * messages, and passes schedule, cancel, reschedule and preview requests to ChatRepository. Both
 * lists are rebuilt whenever their database flows or the chat preferences emit, and hidden and
 * blocked chats are filtered out. Scheduling validates first, then takes a plain-text path or an
 * attachment path that waits for the send job to finish. Write operations run on the IO
 * dispatcher.
 */
package com.zenrovex.letstalkh.ui.screens.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

@HiltViewModel
class FutureMessageViewModel @Inject constructor(
    contactDao: ContactDao,
    groupDao: GroupDao,
    messageDao: MessageDao,
    private val repository: ChatRepository,
    private val preferences: SecurePreferences
) : ViewModel() {

    // Chat preference changes only act as a trigger to re-apply the hidden/blocked filters.
    internal val recipients: StateFlow<List<FutureRecipient>> =
        combine(contactDao.getAllContactsFlow(), groupDao.getAllGroupsFlow(), preferences.observeChatPreferences()) { contacts, groups, _ ->
            contacts
                .filter { !preferences.isChatHidden(it.pin) && !preferences.isChatHidden(it.userId) && !preferences.isBlocked(it.pin) }
                .map { FutureRecipient(it.pin.ifBlank { it.userId }, it.displayName, it.profilePicUrl, aliases = setOf(it.pin, it.userId)) } +
                groups.filter { !preferences.isChatHidden(it.groupId) }
                    .map { FutureRecipient(it.groupId, it.name, it.profilePicUrl, group = true) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Entries of type EPHEMERAL_CONTROL and messages to hidden peers are dropped. Like recipients,
     * the stream starts as an empty list and stays active for five seconds after the last
     * collector leaves.
     */
    val scheduledMessages: StateFlow<List<MessageEntity>> =
        combine(messageDao.getScheduledMessagesFlow(), preferences.observeChatPreferences()) { messages, _ ->
            messages.filter { it.type != "EPHEMERAL_CONTROL" && !preferences.isChatHidden(it.peerId) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Failures reach the caller as exceptions: check throws IllegalStateException and require
     * throws IllegalArgumentException, so the UI must catch both.
     */
    internal suspend fun schedule(recipient: FutureRecipient, text: String, attachments: List<PendingMediaAttachment>, time: Long): Unit = withContext(Dispatchers.IO) {
        check(preferences.canSendFutureMessage(time)) { "This date requires an Elite subscription." }
        require(time > System.currentTimeMillis()) { "Choose a future date and time." }
        // Only recipient.id is tested here, which for a contact is the pin, or the userId when the
        // pin is blank.
        check(!preferences.isChatHidden(recipient.id) && !preferences.isBlocked(recipient.id)) { "This chat is hidden or blocked." }

        if (attachments.isEmpty()) {
            // Text is trimmed on this path only; the attachment path passes it unchanged.
            repository.scheduleFutureMessage(recipient.id, text.trim(), time)
        } else {
            // The completion callback reports whether the attachments were prepared and queued.
            var queued = false
            val job = repository.sendAttachments(
                recipient.id,
                "",
                text,
                attachments,
                scheduledSendAt = time,
                onComplete = { queued = it }
            )
            // Joining ensures onComplete has run before queued is read. If the job ends without
            // calling it, queued stays false and the check throws.
            job.join()
            check(queued) { "Could not prepare the attachments. Your message has not been scheduled. Try again." }
        }
    }

    suspend fun cancel(id: String): Unit = withContext(Dispatchers.IO) {
        repository.cancelScheduledMessage(id)
    }

    suspend fun reschedule(id: String, time: Long): Unit = withContext(Dispatchers.IO) {
        repository.rescheduleFutureMessage(id, time)
    }

    /**
     * This call is not wrapped in withContext, so it runs on the caller's dispatcher unless the
     * repository switches threads.
     */
    suspend fun preview(attachment: MediaAttachmentMetadata): Uri =
        repository.downloadAndDecryptToCache(attachment)
}
