/*
 * Backs the home screen by merging stored thread previews, contacts, groups, broadcast lists and
 * presence into one list of conversation rows, sorted newest first. It also exposes the user's own
 * PIN and name, a refreshing flag and a pending-requests badge as state flows. Construction loads
 * user info, connects the chat repository, tries to publish a pending profile picture, and on IO
 * purges status messages and syncs groups. Contact-request syncs are capped at 4 s and feed the
 * badge, and refreshSession drops overlapping calls through a compare-and-set on the refreshing
 * flag. Per-chat actions either flip a flag in secure preferences or run a repository or DAO call
 * on IO.
 */
package com.zenrovex.letstalkh.ui.screens.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.syncContactRequests
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.repository.BroadcastRepository
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.data.status.StatusProtocol
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val messageDao: MessageDao,
    private val contactDao: ContactDao,
    private val api: LetsTalkhApi,
    internal val securePreferences: SecurePreferences,
    internal val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    internal val groupRepository: GroupRepository,
    private val broadcastRepository: BroadcastRepository
) : ViewModel() {

    /**
     * Set to true only by refreshSession's compare-and-set and cleared in its finally block, so it
     * also serves as the guard against overlapping refreshes.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the DAO query running for 5 s after the last collector leaves,
     * and the list is empty until the first emission.
     */
    val contacts = contactDao.getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val letsNoteTimestamp = messageDao.observeLetsNoteTimestamp()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Recomputed on Dispatchers.Default whenever any of the five sources emits.
     */
    val conversations: StateFlow<List<ConversationItem>> = combine(
        messageDao.observeHomeThreadPreviews(),
        contactDao.getAllContactsFlow(),
        groupRepository.getAllGroupsFlow(),
        broadcastRepository.getAllBroadcastsFlow(),
        chatRepository.getPresenceByPeerId()
    ) { previews, allContacts, allGroups, allBroadcasts, presenceMap ->
        val contactsByPin = allContacts.filter { it.pin.isNotBlank() }.associateBy { it.pin }
        // Bridge userId → pin so userId-keyed messages merge into the PIN-keyed thread.
        val pinByUserId = contactsByPin.values
            .filter { it.userId.isNotBlank() }
            .associate { it.userId to it.pin }

        val groupsById = allGroups.associateBy { it.groupId }
        val broadcastsById = allBroadcasts.associateBy { it.broadcastId }

        // Previews keyed by a contact's userId are regrouped under that contact's PIN. For
        // example, a contact with pin "LT42" and userId "u-9" has messages stored under both
        // "LT42" and "u-9" land in the single group "LT42". Unknown peer ids stay as they are.
        val grouped = previews
            .groupBy { pinByUserId[it.message.peerId] ?: it.message.peerId }

        // Contacts with a public key and a canonical user_id get a row even
        // when they have no messages yet.
        val contactsWithoutMessages = contactsByPin.values
            .filter {
                // The contact must have a non-blank key and a userId that
                // PreKeyTrust.canonicalUserId accepts.
                it.publicKeyHex.isNotBlank()
                    && PreKeyTrust.canonicalUserId(it.userId) != null
            }
            .map { it.pin }

        val myPin = securePreferences.getPin()
        val myUserId = securePreferences.getUserId()
        // Set union, so a peer found both as a message thread and as a contact or group produces
        // exactly one row.
        val allPeerIds = grouped.keys + groupsById.keys + broadcastsById.keys + contactsWithoutMessages

        // Rows keyed by the user's own userId or PIN are dropped.
        allPeerIds.mapNotNull { peerId ->
            if (peerId == myUserId || peerId == myPin) return@mapNotNull null

            val threadPreviews = grouped[peerId].orEmpty()
            // The first preview is taken as the latest, so the order returned by
            // observeHomeThreadPreviews decides which message and status the row shows.
            val latest = threadPreviews.firstOrNull()?.message
            val group = groupsById[peerId]
            // The id prefix still marks the row as a group or broadcast when no stored record
            // matches the id.
            val isGroup = group != null || peerId.startsWith("group_")
            val broadcast = broadcastsById[peerId]
            val isBroadcast = broadcast != null || peerId.startsWith("broadcast_")
            // Contact data is looked up only for direct chats, so groups and broadcasts never take
            // a contact's name, picture or presence.
            val contact = if (isGroup || isBroadcast) null else contactsByPin[peerId]

            // A broadcast uses its own name or "Broadcast List". Other rows try the group name,
            // then the contact name, then the raw peerId.
            val displayName = when {
                isBroadcast -> broadcast?.name ?: "Broadcast List"
                else -> group?.name?.takeIf { it.isNotBlank() }
                    ?: contact?.displayName?.takeIf { it.isNotBlank() }
                    ?: peerId
            }.let { name ->
                // Safety net: if name is a raw user_id, show a friendly fallback
                if (name.contains("-") && name.length > 25 && !isGroup && !isBroadcast) "User ${name.takeLast(4)}" else name
            }

            // A direct chat counts as online if presence is reported under the row key or under
            // the contact's userId, because presence may be keyed either way.
            val isContactOnline = !isBroadcast && (
                presenceMap[peerId]?.online == true ||
                    (contact?.userId?.let { presenceMap[it]?.online == true } == true)
            )

            // True when any sender id in the thread's previews is online. This also applies to
            // direct chats, where it repeats the check above.
            val isGroupOnline = !isBroadcast && threadPreviews.any { msg ->
                presenceMap[msg.message.peerId]?.online == true
            }

            // Any field the thread cannot supply falls back to group, broadcast or contact data.
            ConversationItem(
                peerId = peerId,
                peerPin = contact?.pin?.takeIf { it.isNotBlank() } ?: peerId,
                displayName = displayName,
                lastMessage = latest?.let(::previewText)
                    ?: when {
                        // These texts appear only when the thread has no preview message.
                        isBroadcast -> broadcast?.lastMessage?.takeIf { it.isNotBlank() } ?: "Broadcast list created"
                        isGroup -> "You joined the group"
                        else -> "Start a conversation"
                    },
                timestamp = latest?.timestamp
                    ?: broadcast?.lastTimestamp?.takeIf { it > 0L }
                    ?: broadcast?.createdAt
                    ?: group?.createdAt
                    ?: contact?.addedAt
                    ?: 0L,
                messageStatus = latest?.status ?: "SENT",
                isSentByMe = latest?.isSentByMe ?: isBroadcast,
                unreadCount = threadPreviews.sumOf { it.unreadCount }.toInt(),
                profilePicUrl = group?.profilePicUrl?.takeIf { it.isNotBlank() } ?: contact?.profilePicUrl?.takeIf { it.isNotBlank() },
                isOnline = isContactOnline || isGroupOnline,
                isGroup = isGroup,
                isBroadcast = isBroadcast
            )
        }.sortedByDescending { it.timestamp }
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Placeholder shown until loadUserInfo reads the stored PIN.
     */
    private val _myPin = MutableStateFlow<String>("LT000000")
    val myPin: StateFlow<String> = _myPin.asStateFlow()

    private val _myDisplayName = MutableStateFlow<String>("User")
    val myDisplayName: StateFlow<String> = _myDisplayName.asStateFlow()

    private val _hasPendingRequests = MutableStateFlow(false)
    val hasPendingRequests: StateFlow<Boolean> = _hasPendingRequests.asStateFlow()

    /**
     * loadUserInfo runs synchronously before anything else, so myPin is already set when
     * syncRequests reads it.
     */
    init {
        loadUserInfo()
        chatRepository.connect()
        publishPendingProfilePic()
        viewModelScope.launch(Dispatchers.IO) {
            messageDao.purgeStatusMessages()
            groupRepository.syncMyGroups()
        }
    }

    private fun loadUserInfo() {
        // The display name falls back to the PIN, then to "User".
        _myPin.value = securePreferences.getPin() ?: "LT000000"
        _myDisplayName.value = securePreferences.getDisplayName()
            ?: securePreferences.getPin() ?: "User"
    }

    /**
     * Uploads only when a local picture exists and no remote URL is stored yet, then refreshes the
     * own profile in every case.
     */
    private fun publishPendingProfilePic() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val localUri = securePreferences.getProfilePicUri()
                val remoteUrl = securePreferences.getProfilePicRemoteUrl()
                if (remoteUrl.isNullOrBlank() && localUri != null) {
                    profileRepository.uploadAndPublishProfilePic(Uri.parse(localUri))
                }
                profileRepository.refreshOwnProfile()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { }
        }
    }

    /**
     * Single contact-request sync for the given direction. Returns whether any
     * request is still pending, or null on failure or timeout. A "received"
     * sync also updates the pending-requests badge.
     */
    internal suspend fun syncRequests(direction: String): Boolean? =
        withTimeoutOrNull(4_000L) {
            try {
                // syncContactRequests returns null rows on failure, which makes hasPending null
                // and leads to the null result below.
                val rows = syncContactRequests(api, contactDao, _myPin.value, direction)
                val hasPending = rows?.any { it.status.equals("pending", ignoreCase = true) }
                // Only a "received" sync with a known result changes the badge, so a failed sync
                // leaves the last value in place.
                if (direction == "received" && hasPending != null) {
                    _hasPendingRequests.value = hasPending
                }
                hasPending
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Sender-side request-status watcher. Re-syncs sent requests every 5 s
     * until a sync reports that none is pending.
     */
    fun observeContactRequests(): Job = viewModelScope.launch(Dispatchers.IO) {
        // The watcher runs as a child coroutine, so the returned Job stays active until both it
        // and the loop below have finished.
        launch { runContactRequestWatch(this@HomeViewModel) }
        // The loop stops only on false. True, or null from a failure or timeout, retries 5 s
        // later, so an offline device keeps polling.
        while (syncRequests("sent") != false) {
            delay(5_000)
        }
    }

    fun refreshSession() {
        // A second call while a refresh is running returns at once without connecting again.
        if (!_isRefreshing.compareAndSet(expect = false, update = true)) return
        chatRepository.connect()
        publishPendingProfilePic()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The session refresh is capped at 4 s. The finally block clears the flag even
                // after a timeout, an exception or cancellation.
                withTimeoutOrNull(4_000L) { runSessionRefresh(this@HomeViewModel) }
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * The checks run in order, so an earlier rule wins. For example, content starting with
     * "LOCAL_MEDIA::" reads "Sending attachment" even when the message type is a ghost type. Null
     * content is treated as an empty string.
     */
    private fun previewText(message: MessageEntity): String {
        val content = message.content ?: ""
        return when {
            message.type == "STATUS_REPLY" ->
                StatusProtocol.decodeReply(content)?.let { "Status reply: ${it.text}" } ?: "Status reply"
            message.type == "LOCATION" ->
                SharedLocation.decode(content)?.takeIf { it.isLive() }?.let { "Live location" } ?: "Location"
            content.startsWith("LOCAL_MEDIA::") -> "Sending attachment"
            MessagePrivacy.isGhost(message.type) -> "Ghost message"
            content.startsWith("letstalkh-media-v1:") -> "Attachment"
            message.type == "GROUP_INVITE" -> "Group invitation"
            // Untyped JSON bodies that begin with a group key are also shown as invitations.
            content.trim().startsWith("{\"groupId\"") || content.trim().startsWith("{\"groupName\"") || content.trim().startsWith("{\"groupDescription\"") -> "Group invitation"
            message.type == "SENDER_KEY_DISTRIBUTION" || message.type == "SKDM" || content.trim().startsWith("SKDM::") -> "Group key updated"
            message.type == "GROUP_CALL_SIGNAL" || content.trim().startsWith("GROUP_CALL_SIGNAL::") -> "Group call"
            content.trim().startsWith("CALL_SIGNAL::") -> "Call"
            else -> content
        }
    }

    fun softDeleteChat(peerId: String, peerPin: String?, deleteMedia: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // When peerPin is null, the peerId is passed as the PIN.
            chatRepository.softDeleteThread(peerId, peerPin ?: peerId, deleteMedia)
            securePreferences.setChatTrashed(peerId, true)
            // The PIN is marked trashed as a second key only when it differs from peerId, so both
            // keys of one chat stay hidden.
            if (peerPin != null && peerPin.isNotBlank() && peerPin != peerId) {
                securePreferences.setChatTrashed(peerPin, true)
            }
        }
    }

    fun togglePin(peerId: String) {
        // Reads the stored flag and writes its inverse. togglePin, toggleArchive, toggleFavorite
        // and toggleBlock all work this way.
        val current = securePreferences.isChatPinned(peerId)
        securePreferences.setChatPinned(peerId, !current)
    }

    fun toggleMute(peerId: String) {
        // The current state is read from preferences, but the new state is written through
        // chatRepository.muteChat.
        val current = securePreferences.isChatMuted(peerId)
        viewModelScope.launch {
            chatRepository.muteChat(peerId, !current)
        }
    }

    fun toggleArchive(peerId: String) {
        val current = securePreferences.isChatArchived(peerId)
        securePreferences.setChatArchived(peerId, !current)
    }

    fun toggleFavorite(peerId: String) {
        val current = securePreferences.isFavourite(peerId)
        securePreferences.setFavourite(peerId, !current)
    }

    fun toggleBlock(peerId: String) {
        val current = securePreferences.isBlocked(peerId)
        securePreferences.setBlocked(peerId, !current)
    }

    fun markChatRead(peerId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            chatRepository.markThreadRead(peerId)
        }
    }

    /**
     * Mark a chat as unread by setting its latest incoming message back to DELIVERED.
     */
    fun markChatUnread(peerId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The contact is resolved by PIN first, then by userId, so the thread ids cover
            // whichever key the messages were stored under.
            val contact     = contactDao.getContactByPin(peerId) ?: contactDao.getContactByUserId(peerId)
            val threadIds   = setOfNotNull(peerId, contact?.pin, contact?.userId)
            // Loads every stored message and filters in memory for incoming messages of this
            // thread.
            val latestIncoming = messageDao.getAllMessages()
                .filter { it.peerId in threadIds && !it.isSentByMe }
                .maxByOrNull { it.timestamp }
            // With no incoming message in the thread, nothing changes.
            if (latestIncoming != null) {
                messageDao.updateMessageStatus(latestIncoming.messageId, "DELIVERED")
            }
        }
    }

    fun trashChats(chatIds: Set<String>, deleteMedia: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) { runTrashChats(chatIds, this@HomeViewModel, deleteMedia) }
    }

    /** Marks each of the given chats as unread. */
    fun markUnread(peerIds: Set<String>): Job =
        viewModelScope.launch(Dispatchers.IO) { runMarkUnread(peerIds, this@HomeViewModel) }
}
