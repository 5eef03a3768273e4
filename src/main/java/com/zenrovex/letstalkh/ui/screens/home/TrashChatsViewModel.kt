/*
 * Builds the trash screen's list of chat threads from trashed messages, contacts, groups and
 * broadcast lists, and restores or permanently deletes threads the user selects. The four source
 * flows are combined so the list is rebuilt whenever any of them emits. Messages are grouped per
 * peer, named and summarised from their newest message, then ordered by most recent trashing. The
 * restore and delete actions work on the TrashThread objects that list emitted, using their
 * message ids, peerId and peerPin.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.repository.BroadcastRepository
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class TrashChatsViewModel @Inject constructor(
    private val messageDao: MessageDao,
    private val contactDao: ContactDao,
    private val chatRepository: ChatRepository,
    private val securePreferences: SecurePreferences,
    private val groupRepository: GroupRepository,
    private val broadcastRepository: BroadcastRepository
) : ViewModel() {

    init {
        // Runs on IO once per ViewModel instance, with no ordering against the first emission of
        // trashThreads.
        viewModelScope.launch(Dispatchers.IO) {
            chatRepository.purgeExpiredTrash()
        }
    }

    /**
     * WhileSubscribed(5000) keeps the upstream flows collected for five seconds after the last
     * subscriber leaves, and the empty initial list shows until the first combined emission.
     */
    val trashThreads: StateFlow<List<TrashThread>> = combine(
        messageDao.getTrashedMessagesFlow(),
        contactDao.getAllContactsFlow(),
        groupRepository.getAllGroupsFlow(),
        broadcastRepository.getAllBroadcastsFlow()
    ) { messages, contacts, groups, broadcasts ->
        val pinByAlias = buildMap {
            // Maps both a contact's pin and userId to the pin, so messages stored under either id
            // join one thread: with pin "P1" and userId "U9", peerIds "P1" and "U9" both group
            // under "P1". Contacts with a blank pin are skipped, and their messages keep their raw
            // peerId.
            contacts.forEach { contact ->
                if (contact.pin.isNotBlank()) {
                    put(contact.pin, contact.pin)
                    if (contact.userId.isNotBlank()) {
                        put(contact.userId, contact.pin)
                    }
                }
            }
        }

        // Status updates are excluded whether marked by type or only by a content prefix.
        messages
            .filter { message ->
                message.type != "STATUS_UPDATE" &&
                    !message.content.startsWith("STATUS_UPDATE::") &&
                    !message.content.startsWith("STATUS_DELETE::")
            }
            .groupBy { message -> pinByAlias[message.peerId] ?: message.peerId }
            .mapNotNull { (peerId, threadMessages) ->
                if (threadMessages.isEmpty()) return@mapNotNull null
                // Newest first, so firstOrNull is the latest message and the thread's messages
                // keep this order.
                val sortedMessages = threadMessages.sortedByDescending { it.timestamp }
                val latestMessage = sortedMessages.firstOrNull()
                
                val group = groups.find { it.groupId == peerId }
                // The id prefix marks a group even when no group record matches.
                val isGroup = (group != null) || peerId.startsWith("group_")

                val broadcast = broadcasts.find { it.broadcastId == peerId }
                val isBroadcast = (broadcast != null) || peerId.startsWith("broadcast_")

                // Contact lookup happens only for direct chats.
                val contact = if (!isGroup && !isBroadcast) {
                    contacts.find { it.pin == peerId || it.userId == peerId }
                } else null

                // A broadcast is checked first, so its name wins over any group name.
                var peerName = if (isBroadcast) {
                    broadcast?.name ?: "Broadcast List"
                } else {
                    group?.name?.takeIf { it.isNotBlank() }
                        ?: contact?.displayName?.takeIf { it.isNotBlank() } 
                        ?: peerId
                }
                // Long dash-separated ids without a known name get a short label
                if (peerName.contains("-") && peerName.length > 25 && !isGroup && !isBroadcast) {
                    // Example: a 36-character dashed id ending in "a1b2" becomes "User a1b2". This
                    // also applies to a long dashed contact display name.
                    peerName = "User ${peerName.takeLast(4)}"
                }
                
                // Broadcasts take the contact branch, where contact is null, so they get no
                // picture.
                val profilePicUrl = if (isGroup) {
                    group?.profilePicUrl?.takeIf { it.isNotBlank() }
                } else {
                    contact?.profilePicUrl?.takeIf { it.isNotBlank() }
                }

                // deletedAt is the latest deletedAt among the thread's messages, with null counted
                // as 0, and it drives the final sort.
                TrashThread(
                    peerId = peerId,
                    peerPin = contact?.pin?.takeIf { it.isNotBlank() } ?: peerId,
                    displayName = peerName,
                    lastMessage = latestMessage?.let {
                        if (MessagePrivacy.isGhost(it.type)) "Ghost message" else preview(it.content)
                    } ?: "Attachment",
                    timestamp = latestMessage?.timestamp ?: 0L,
                    messageStatus = latestMessage?.status ?: "SENT",
                    isSentByMe = latestMessage?.isSentByMe ?: false,
                    profilePicUrl = profilePicUrl,
                    deletedAt = threadMessages.maxOf { t -> t.deletedAt ?: 0L },
                    messages = sortedMessages,
                    isGroup = isGroup,
                    isBroadcast = isBroadcast
                )
            }
            .sortedByDescending { it.deletedAt }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Each thread is processed in turn in one IO coroutine: its messages, then the thread record,
     * then the trashed flag.
     */
    fun restoreSelected(threads: List<TrashThread>) {
        viewModelScope.launch(Dispatchers.IO) {
            threads.forEach { thread ->
                val messageIds = thread.messages.map { message -> message.messageId }
                chatRepository.restoreMessages(messageIds)
                chatRepository.restoreThread(thread.peerId, thread.peerPin)
                securePreferences.setChatTrashed(thread.peerId, false)
                // peerPin falls back to peerId when no contact matched, so this check skips a
                // second write for the same id.
                if (thread.peerPin.isNotBlank() && thread.peerPin != thread.peerId) {
                    securePreferences.setChatTrashed(thread.peerPin, false)
                }
            }
        }
    }

    fun deleteSelectedForever(threads: List<TrashThread>) {
        viewModelScope.launch(Dispatchers.IO) {
            threads.forEach { thread ->
                val messageIds = thread.messages.map { message -> message.messageId }
                // Removes the messages and the thread, then clears the trashed flag under both
                // ids, as restore does.
                chatRepository.deleteMessagesForever(messageIds)
                chatRepository.deleteThreadForever(thread.peerId, thread.peerPin)
                securePreferences.setChatTrashed(thread.peerId, false)
                if (thread.peerPin.isNotBlank() && thread.peerPin != thread.peerId) {
                    securePreferences.setChatTrashed(thread.peerPin, false)
                }
            }
        }
    }

    private fun preview(content: String): String {
        // Messages whose content is a media payload with this prefix are previewed as "Attachment"
        // instead of their raw content.
        return if (content.startsWith("letstalkh-media-v1:")) "Attachment" else content
    }
}
