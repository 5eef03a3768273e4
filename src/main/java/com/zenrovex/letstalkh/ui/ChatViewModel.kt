/*
 * Backs one chat screen, direct or group, keyed by a single activePeerId that is worked out once
 * from the navigation arguments and then used by every flow and repository call. Contact, group,
 * member, presence, typing and preference flows are combined into StateFlows of ready-to-show
 * strings and flags. Each is shared while the UI subscribes. User actions are passed on to
 * ChatRepository or GroupRepository, mostly on Dispatchers.IO inside viewModelScope. Paged history
 * is queried again whenever the search query or date changes. Construction connects the repository
 * and starts two loops, a one-second purge and a five-second refresh, and both end when the scope
 * is cleared.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.zenrovex.letstalkh.data.ContactIdentitySharing
import com.zenrovex.letstalkh.data.GroupInvitePayload
import com.zenrovex.letstalkh.data.IdentityField
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.group.GroupMessageReceiptEntity
import com.zenrovex.letstalkh.data.group.GroupSettingsEntity
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.data.repository.CallSignalPayload
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.data.repository.IncomingCallSignal
import com.zenrovex.letstalkh.data.repository.OpenedGhostMessage
import com.zenrovex.letstalkh.data.repository.PeerPresence
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.data.repository.TypingEmitter
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusReply
import com.zenrovex.letstalkh.media.EncryptedVideoSource
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.ChatCapturePolicy
import com.zenrovex.letstalkh.security.MessageReportPreview
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * activePeerId and isGroup are fixed vals set at construction, so a different chat needs a new
 * instance; the init block runs after every property initializer above it, so all flows already
 * exist when the polling loops start.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    internal val repository: ChatRepository,
    internal val contactDao: ContactDao,
    private val profileRepository: ProfileRepository,
    private val groupRepository: GroupRepository,
    private val talkAndFlipEngine: TalkAndFlipEngine,
    internal val preferences: SecurePreferences,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    // Resolve peerId from either "peerId" or "groupId" nav args; a contact's user id opens the chat under its PIN.
    val activePeerId: String = (savedStateHandle["peerId"]
        ?: savedStateHandle["groupId"]
        ?: "").let { id -> runBlocking { contactDao.getContactByUserId(id)?.pin } ?: id }
    /**
     * A chat counts as a group if it was opened with a groupId argument or if its resolved id
     * starts with "group_". For example, a peerId argument of "group_x1" is still treated as a
     * group.
     */
    val isGroup: Boolean = savedStateHandle.get<String?>("groupId") != null
        || activePeerId.startsWith("group_")

    /**
     * Compose state that holds the message currently being replied to; null means no reply is
     * being drafted.
     */
    internal val draftReply: MutableState<MessageEntity?> = mutableStateOf(null)

    // ── Group-specific flows ──────────────────────────────────────────────────

    /** Live member list. */
    val groupMembers: StateFlow<List<GroupMemberEntity>> =
        groupRepository.getMembersFlow(activePeerId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    /**
     * Direct chats get a constant false, so the group repository's removal check is only observed
     * for groups.
     */
    val removedFromGroup: StateFlow<Boolean> =
        (if (isGroup) groupRepository.observeRemovedMembership(activePeerId)
        else flowOf(false))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), false)

    /** Group capture settings. */
    val captureSettings: StateFlow<GroupSettingsEntity?> =
        groupRepository.getSettingsFlow(activePeerId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)
    /**
     * The permission is derived from the live members and settings, matched against both the
     * user's own userId and PIN. Groups start as LOADING until the first emission, and direct
     * chats are always ALLOWED. composerActivity only reports typing while this value is ALLOWED.
     */
    internal val sendPermission: StateFlow<GroupSendPermission> = if (isGroup) {
        observeGroupSendPermission(
            members = groupRepository.getMembersFlow(activePeerId),
            settings = groupRepository.getSettingsFlow(activePeerId),
            ownIds = setOfNotNull(preferences.userId, preferences.pin),
        )
    } else {
        flowOf(GroupSendPermission.ALLOWED)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        if (isGroup) GroupSendPermission.LOADING else GroupSendPermission.ALLOWED,
    )

    /**
     * Gives both chat kinds the same shape. A group row becomes a ContactEntity whose userId and
     * pin are both the groupId and whose key is empty, so the name, photo and initials flows need
     * no group-specific branch.
     */
    private val peerContact: kotlinx.coroutines.flow.Flow<ContactEntity?> =
        kotlinx.coroutines.flow.combine(
            contactDao.getAllContactsFlow(),
            groupRepository.getGroupByIdFlow(activePeerId),
        ) { contacts, group ->
            if (group != null) {
                // A null media URL becomes an empty string, and peerProfilePicUrl later filters
                // that out as blank.
                ContactEntity(
                    userId = group.groupId,
                    pin = group.groupId,
                    publicKeyHex = "",
                    displayName = group.name,
                    profilePicUrl = appBackendEndpoint.mediaUrl(group.profilePicUrl)?.toString().orEmpty(),
                )
            } else {
                // A contact matches on either userId or PIN; if several contacts match, the first
                // one in the list wins.
                contacts.firstOrNull { it.userId == activePeerId || it.pin == activePeerId }
            }
        }

    /**
     * Sharing is only observed when the contact's userId differs from activePeerId: a direct chat,
     * which is opened by PIN. A group (whose userId equals the groupId) gets the default
     * ContactIdentitySharing.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val contactIdentitySharing: StateFlow<ContactIdentitySharing> = peerContact
        .flatMapLatest { contact ->
            contact?.userId?.takeIf { it != activePeerId }
                ?.let(repository::observeContactIdentity)
                ?: flowOf(ContactIdentitySharing())
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            ContactIdentitySharing(),
        )

    /**
     * senderName and senderPhoto read this flow's current value synchronously, so they see
     * contacts only once something is collecting it; before that, the list is empty.
     */
    val allContacts = contactDao.getAllContactsFlow().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        emptyList(),
    )

    /**
     * The fallback when no contact matches applies only to ids that contain "-" and are longer
     * than 25 characters. For example, a 36-character id ending in "9f3a" shows as "User 9f3a",
     * while a short PIN is shown as it is. The initial value uses the same rule, so the first
     * frame already matches.
     */
    val peerDisplayName: StateFlow<String> = peerContact.map {
        it?.displayName ?: if (activePeerId.contains("-") && activePeerId.length > 25) "User ${activePeerId.takeLast(4)}" else activePeerId
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        activePeerId.takeIf { it.contains("-") && it.length > 25 }?.let { "User ${it.takeLast(4)}" } ?: activePeerId,
    )

    /**
     * A blank URL is mapped to null so the UI can fall back to initials.
     */
    val peerProfilePicUrl: StateFlow<String?> = peerContact
        .map { it?.profilePicUrl?.takeIf(String::isNotBlank) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    val peerInitials: StateFlow<String> = peerContact
        .map { it?.initials.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), "")

    /**
     * Presence is looked up first by the activePeerId key, then by scanning for a userId match or
     * a case-insensitive PIN match.
     */
    val peerPresenceLabel: StateFlow<String> = combine(
        repository.presenceByPeerId,
        peerContact,
    ) { presenceByPeerId, contact ->
        val directPresence = presenceByPeerId[activePeerId]
            ?: presenceByPeerId.values.firstOrNull { presence ->
                presence.userId == activePeerId || presence.pin.equals(activePeerId, ignoreCase = true)
            }
        // A direct chat is usually keyed by PIN, so presence is also looked up under the contact's
        // userId, again by key first and then by scan.
        val contactUserId = contact?.userId?.takeIf { it.isNotBlank() }
        val contactPresence = contactUserId?.let(presenceByPeerId::get) ?: contactUserId?.let { userId ->
            presenceByPeerId.values.firstOrNull { presence ->
                presence.userId == userId || presence.pin.equals(userId, ignoreCase = true)
            }
        }
        // Presence found directly is preferred over the contact-based match; when neither exists,
        // the label is an empty string.
        formatPresenceLabel(directPresence ?: contactPresence)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), "")

    /**
     * The emitter is given the view model's scope, a monotonic clock and a send callback that tags
     * each typing signal with this chat and its group flag; composerActivity and stopTyping drive
     * it.
     */
    private val typingSender = TypingEmitter(
        scope = viewModelScope,
        now = { SystemClock.elapsedRealtime() },
        send = { active -> repository.sendTyping(activePeerId, isGroup, active) },
    )

    /**
     * The preference flow's value is ignored; its emissions only re-run the block checks below.
     * Expiry is compared with a clock reading taken when an upstream emits, so a typing actor that
     * has expired disappears only on the next emission.
     */
    val typingLabel: StateFlow<String> = combine(
        repository.typingActors,
        peerContact,
        groupMembers,
        preferences.observeChatPreferences(),
    ) { actors, contact, members, _ ->
        val now = SystemClock.elapsedRealtime()
        // Signals from the user's own userId or PIN are dropped, as are signals from blocked ids.
        val myIds = setOfNotNull(preferences.userId, preferences.pin)
        val activeActors = actors.filter { it.expiresAt > now }
            .filterNot { actor -> myIds.contains(actor.userId) || myIds.contains(actor.pin) }
            .filterNot { actor -> preferences.isBlocked(actor.userId) || preferences.isBlocked(actor.pin) }
        // In a group, typing is shown only while the user is a joined member under one of their
        // own ids; otherwise the label stays empty.
        if (isGroup) {
            val canSeeTyping = members.any { member ->
                member.status == "joined" && (myIds.contains(member.memberUserId) || myIds.contains(member.memberPin))
            }
            if (!canSeeTyping) return@combine ""
            // Only actors whose groupId is this chat and who match a joined member are named. A
            // member with a blank display name is shown by PIN.
            val names = activeActors.filter { it.groupId == activePeerId }.mapNotNull { actor ->
                members.firstOrNull { member ->
                    member.status == "joined" && (member.memberUserId == actor.userId || member.memberPin == actor.pin)
                }?.let { member -> member.displayName.ifBlank { member.memberPin } }
            }
            // For example, four typists give "A, B and 2 others are typing…".
            when (names.size) {
                0 -> ""
                1 -> "${names[0]} is typing…"
                2 -> "${names[0]} and ${names[1]} are typing…"
                else -> "${names[0]}, ${names[1]} and ${names.size - 2} others are typing…"
            }
        } else {
            // In a direct chat, an actor counts only if it has no groupId and its userId or PIN
            // matches the chat id or the contact's PIN or userId.
            val contactIds = setOfNotNull(activePeerId, contact?.pin, contact?.userId)
            if (preferences.isBlocked(activePeerId)) return@combine ""
            val visible = activeActors.any { actor ->
                actor.groupId == null && (contactIds.contains(actor.userId) || contactIds.contains(actor.pin))
            }
            if (visible) "typing…" else ""
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        "",
    )

    /**
     * The chat's own fade hours win when they are above zero; otherwise the contact PIN's hours
     * are used. For example, 24 hours gives 86_400_000 ms before MessagePrivacy.validDuration is
     * applied. The flow starts eagerly so that queueVoiceNote and forwardMessage can read .value,
     * which stays null until the first combine runs.
     */
    val disappearTimerMs: StateFlow<Long?> = combine(
        peerContact,
        preferences.observeChatPreferences(),
    ) { contact, _ ->
        val inherited = preferences.getFadeDurationHours(activePeerId).takeIf { it > 0f }
            ?: contact?.pin?.let(preferences::getFadeDurationHours)
        MessagePrivacy.validDuration(((inherited ?: 0f) * 3_600_000f).toLong())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * These progress and call-signal flows are passed straight through from the repository, with
     * no per-chat filtering here.
     */
    val mediaProgress: StateFlow<Map<String, MediaSendProgress>> = repository.mediaProgress
    internal val mediaDownloadProgress: StateFlow<Map<String, Float>>
        get() = repository.mediaDownloadProgress
    val incomingCallSignals: SharedFlow<IncomingCallSignal> =
        repository.incomingCallSignals
    val translationProgress = repository.translationProgress

    /**
     * The search state is a (query, date) pair, starting with an empty query and no date.
     */
    private val search = MutableStateFlow("" to null as LocalDate?)
    /**
     * flatMapLatest drops the previous paging query whenever the search changes, and cachedIn
     * keeps loaded pages for as long as viewModelScope lives.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val chatHistory: Flow<PagingData<MessageEntity>> = search
        .flatMapLatest { (query, date) -> repository.searchMessages(activePeerId, query, date) }
        .cachedIn(viewModelScope)

    /**
     * MutableStateFlow does not re-emit an equal pair, so repeating the same query and date does
     * not reload history.
     */
    fun searchMessages(query: String, date: LocalDate? = null) {
        search.value = query to date
    }

    suspend fun threadMessages(): Flow<List<MessageEntity>> =
        repository.threadMessages(activePeerId)

    suspend fun findMessage(id: String): MessageEntity? =
        repository.getMessageById(id)

    fun observeMessage(id: String): Flow<MessageEntity?> =
        repository.observeMessage(id)

    fun observeExportableMessages(ids: List<String>): Flow<List<MessageEntity>> =
        repository.observeExportableMessages(activePeerId, ids)

    fun observeStatusReplyMedia(reply: StatusReply, sent: Boolean): Flow<StatusEntity?> =
        repository.observeStatusReplyMedia(activePeerId, reply, sent)

    fun observeGroupReceipts(id: String): Flow<List<GroupMessageReceiptEntity>> =
        repository.observeGroupReceipts(id)

    suspend fun prepareGroupReceiptDetails(id: String) {
        repository.prepareGroupReceiptDetails(id)
    }

    fun observeReplyMessage(id: String): Flow<MessageEntity?> =
        repository.observeReplyMessage(activePeerId, id)

    suspend fun muteChat(muted: Boolean) { repository.muteChat(activePeerId, muted) }
    suspend fun blockChat(blocked: Boolean) { repository.blockChat(activePeerId, blocked) }
    suspend fun reportChat(reason: String, messageId: String?, screenshot: Uri?) {
        repository.reportChat(activePeerId, reason, messageId, screenshot)
    }

    internal suspend fun reportVerifiedMessage(
        reason: String,
        preview: MessageReportPreview,
        attemptId: String,
    ) { repository.reportVerifiedMessage(activePeerId, reason, preview, attemptId) }

    internal suspend fun verifiedReportSubmitted(attemptId: String): Boolean =
        repository.verifiedReportSubmitted(attemptId)

    suspend fun clearChat(last24Hours: Boolean = false) {
        repository.clearVisibleChat(activePeerId, last24Hours)
    }

    suspend fun react(id: String, emoji: String?) {
        repository.reactToMessage(activePeerId, id, emoji)
    }

    suspend fun messagePosition(id: String): Int? =
        repository.messagePosition(activePeerId, id)

    suspend fun setScreenshotPolicy(policy: ChatCapturePolicy) {
        repository.setScreenshotPolicy(activePeerId, policy)
    }

    internal suspend fun setContactIdentitySharing(
        field: IdentityField,
        enabled: Boolean,
    ) { repository.setContactIdentitySharing(activePeerId, field, enabled) }

    /**
     * A forwarded message is attributed to its forwardedFrom id. The order of preference is member
     * name, contact name, member PIN, contact PIN, then "User " plus the last four characters of
     * the id.
     */
    fun senderName(message: MessageEntity): String {
        if (message.isSentByMe) return "You"
        val peerId = message.forwardedFrom ?: message.peerId
        val member = groupMembers.value.firstOrNull { it.memberPin == peerId || it.memberUserId == peerId }
        val contact = allContacts.value.firstOrNull { it.pin == peerId || it.userId == peerId }
        return member?.displayName?.takeIf { it.isNotBlank() }
            ?: contact?.displayName?.takeIf { it.isNotBlank() }
            ?: member?.memberPin?.takeIf { it.isNotBlank() }
            ?: contact?.pin?.takeIf { it.isNotBlank() }
            ?: "User ${peerId.takeLast(4)}"
    }

    /**
     * Uses the same lookup as senderName; the result is null when neither the member nor the
     * contact has a non-blank picture URL.
     */
    fun senderPhoto(message: MessageEntity): String? {
        val peerId = message.forwardedFrom ?: message.peerId
        val member = groupMembers.value.firstOrNull {
            it.memberPin == peerId || it.memberUserId == peerId
        }
        val contact = allContacts.value.firstOrNull {
            it.pin == peerId || it.userId == peerId
        }
        return member?.profilePicUrl?.takeIf { it.isNotBlank() }
            ?: contact?.profilePicUrl?.takeIf { it.isNotBlank() }
    }

    /**
     * getOrThrow rethrows a failed exit to the caller instead of returning a Result.
     */
    suspend fun exitGroup() { groupRepository.exitGroup(activePeerId).getOrThrow() }

    /**
     * Typing is stopped before the scope is cancelled, so the emitter is told to stop while
     * viewModelScope still exists.
     */
    override fun onCleared() {
        stopTyping()
        super.onCleared()
    }

    /**
     * True is passed on only when the chat is not blocked and sending is ALLOWED; LOADING and any
     * other permission count as inactive.
     */
    fun composerActivity(active: Boolean) {
        typingSender.input(
            active && !preferences.isBlocked(activePeerId) &&
                sendPermission.value == GroupSendPermission.ALLOWED,
        )
    }

    fun stopTyping() {
        typingSender.stop()
    }

    suspend fun setFadeDuration(duration: Long?) {
        repository.setFadeDuration(activePeerId, duration)
    }

    suspend fun editMessage(id: String, text: String, attachmentIndex: Int? = null) {
        repository.editTextMessage(activePeerId, id, text, attachmentIndex)
    }

    suspend fun openGhost(id: String): OpenedGhostMessage? =
        repository.openGhostMessage(id)

    fun cleanupGhost(message: MessageEntity) { repository.cleanupGhostMedia(message) }

    /**
     * Only the user's own ghost-type messages are retried; every other message is ignored.
     */
    fun retryGhost(message: MessageEntity) {
        if (message.isSentByMe && MessagePrivacy.isGhost(message.type)) {
            viewModelScope.launch(Dispatchers.IO) { repository.retryGhostMessage(message.messageId) }
        }
    }
    fun retryMedia(id: String) { repository.retryMediaMessage(id) }
    fun sendCallSignal(payload: CallSignalPayload) {
        repository.sendCallSignal(activePeerId, payload)
    }

    /**
     * A fire-and-forget wrapper around the suspending setFadeDuration, run on IO.
     */
    fun setDisappearTimer(ms: Long?) {
        viewModelScope.launch(Dispatchers.IO) { setFadeDuration(ms) }
    }

    fun clearCurrentChat() {
        viewModelScope.launch(Dispatchers.IO) { repository.clearVisibleChat(activePeerId) }
    }

    /**
     * Runs in order: ensure the fade notice, mark the thread read, then refresh presence for
     * direct chats only.
     */
    fun onChatVisible() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.ensureFadeNotice(activePeerId)
            repository.markThreadRead(activePeerId)
            if (!isGroup) repository.refreshPresence(activePeerId)
        }
    }

    fun shareLocation(point: SharedLocation) {
        viewModelScope.launch(Dispatchers.IO) { repository.shareLocation(activePeerId, point) }
    }

    fun stopLocationSharing(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) { repository.stopLocationSharing(messageId) }
    }

    fun retryLocation(messageId: String) { repository.retrySharedLocation(messageId) }

    suspend fun requestSessionRepair(): Boolean = repository.requestSessionRepair(activePeerId)

    fun sendTextMessage(
        text: String,
        peerPublicKeyHex: String = "",
        replyToId: String? = null,
        ghost: Boolean = false,
    ) {
        // Blank or whitespace-only text is dropped before any coroutine is launched.
        if (text.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            sendTextMessageSuspending(peerPublicKeyHex, text, ghost, replyToId)
        }
    }

    fun sendAttachments(
        caption: String,
        attachments: List<PendingMediaAttachment>,
        peerPublicKeyHex: String = "",
        replyToId: String? = null,
        ghost: Boolean = false,
    ) {
        // An empty attachment list sends nothing, not even the caption.
        if (attachments.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            ChatAttachmentSender(peerPublicKeyHex, this@ChatViewModel, caption, attachments, replyToId, ghost).invoke()
        }
    }

    /**
     * Uses the disappear timer's current value, which may still be null if the timer flow has not
     * emitted yet; the repository's Boolean result is returned as is.
     */
    suspend fun queueVoiceNote(
        file: File,
        peerPublicKeyHex: String,
        replyId: String?,
        ghost: Boolean,
    ): Boolean = repository.queueVoiceNote(
        peerId = activePeerId,
        peerPublicKeyHex = peerPublicKeyHex,
        sourceFile = file,
        disappearTimerMs = disappearTimerMs.value,
        replyToId = replyId,
        isGhost = ghost,
    )

    fun starMessages(messageIds: List<String>) {
        // This calls the two-argument starMessages overload that takes the view model, not this
        // method, so it does not recurse.
        viewModelScope.launch(Dispatchers.IO) { starMessages(this@ChatViewModel, messageIds) }
    }

    /**
     * Returns the repository's Job so the caller can wait for the removal or cancel it.
     */
    suspend fun removeMessages(ids: List<String>, unsend: Boolean): Job =
        repository.removeSelectedMessages(activePeerId, ids, unsend)

    fun translateMessage(id: String) { repository.translateMessage(id) }

    fun deleteMessages(messageIds: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteMessages(messageIds)
        }
    }

    fun talkAndFlipConvert(messageId: String) {
        // Unlike the other launches, this one runs on viewModelScope's default dispatcher, not on
        // IO.
        viewModelScope.launch {
            repository.transcribeVoiceMessage(messageId)
        }
    }

    /**
     * Missing messages and messages that cannot be exported are skipped silently; if synthesis
     * returns null, the message is left unchanged.
     */
    fun talkAndFlipTextToVoice(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val message = repository.getMessageById(messageId) ?: return@launch
            if (!MessagePrivacy.canExport(message)) return@launch
            val uri = talkAndFlipEngine.synthesizeTextToVoiceFile(message.content, activePeerId)
            if (uri != null) {
                repository.updateGeneratedVoiceUri(messageId, uri)
            }
        }
    }

    /**
     * This and the next three methods all call downloadAndDecryptToCache and differ only in the
     * progress callback, refreshCachedVoice or sendingReply flag they pass.
     */
    suspend fun getDecryptedMediaUri(attachment: MediaAttachmentMetadata): Uri? {
        return repository.downloadAndDecryptToCache(attachment)
    }

    internal suspend fun downloadVideo(
        attachment: MediaAttachmentMetadata,
        onProgress: (MediaSendProgress) -> Unit,
    ): Uri? = repository.downloadAndDecryptToCache(
        attachment,
        onProgress = onProgress,
    )

    internal suspend fun openProgressiveVideo(
        attachment: MediaAttachmentMetadata,
    ): EncryptedVideoSource = repository.openProgressiveVideo(attachment)

    suspend fun refreshVoicePreview(attachment: MediaAttachmentMetadata): Uri? =
        repository.downloadAndDecryptToCache(
            attachment,
            refreshCachedVoice = true,
        )

    suspend fun getCachedReplyMediaUri(attachment: MediaAttachmentMetadata): Uri? =
        repository.downloadAndDecryptToCache(attachment, sendingReply = true)

    fun downloadMedia(messageIds: List<String>, onResult: (downloaded: Int) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { ChatMediaDownloader(messageIds, onResult, this@ChatViewModel).invoke() }
    }

    /**
     * Forwarding is refused for messages that cannot be exported. A missing key is looked up by
     * the target's userId, then by PIN, and falls back to an empty string. The message uses this
     * chat's disappear timer, not the target's, and records the source message's peerId as
     * forwardedFrom.
     */
    fun forwardMessage(messageId: String, targetPeerId: String, targetPublicKeyHex: String = "") {
        viewModelScope.launch(Dispatchers.IO) {
            val message = repository.getMessageById(messageId) ?: return@launch
            if (!MessagePrivacy.canExport(message)) return@launch
            val pubKey = targetPublicKeyHex.ifBlank {
                (contactDao.getContactByUserId(targetPeerId)
                    ?: contactDao.getContactByPin(targetPeerId))?.publicKeyHex.orEmpty()
            }
            repository.sendMessage(
                peerId = targetPeerId,
                peerPublicKeyHex = pubKey,
                text = message.content,
                disappearTimerMs = disappearTimerMs.value,
                payloadKind = message.type,
                forwardedFrom = message.peerId,
            )
        }
    }

    /**
     * For example, if the user was last seen yesterday at 21:05, the label is "last seen yesterday
     * at 9:05 PM"; a date older than that shows dd/MM/yyyy.
     */
    private fun formatPresenceLabel(presence: PeerPresence?): String {
        if (presence == null) return ""
        if (presence.online) return "online"
        // A lastSeen of zero or less is treated as unknown and shown as "offline".
        if (presence.lastSeen <= 0L) return "offline"

        val lastSeenCalendar = Calendar.getInstance().apply { timeInMillis = presence.lastSeen }
        val todayCalendar = Calendar.getInstance()
        val timeOfDay = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(presence.lastSeen))
        return when {
            todayCalendar.isSameDay(lastSeenCalendar) ->
                "last seen today at $timeOfDay"
            todayCalendar.isYesterday(lastSeenCalendar) ->
                "last seen yesterday at $timeOfDay"
            else -> {
                val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(presence.lastSeen))
                "last seen $date at $timeOfDay"
            }
        }
    }

    /**
     * Compares year and day of year in each calendar's default time zone.
     */
    private fun Calendar.isSameDay(other: Calendar): Boolean =
        get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
            get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

    /**
     * Cloning keeps today's calendar unchanged, and add rolls over the year, so on 1 January
     * "yesterday" is 31 December of the previous year.
     */
    private fun Calendar.isYesterday(other: Calendar): Boolean {
        val yesterday = (clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        return yesterday.isSameDay(other)
    }

    /**
     * Both callbacks run on the Main dispatcher, after the network response on IO.
     */
    fun acceptGroupInvite(
        payload: GroupInvitePayload,
        onJoined: (String) -> Unit,
        onError: (String) -> Unit = {},
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = groupRepository.respondToGroupRequest(payload.groupId, accept = true)
            // An exception without a message is reported as "Unknown error".
            if (result.isFailure) {
                val message = result.exceptionOrNull()?.message ?: "Unknown error"
                Log.e("ChatViewModel", "Failed to join group: $message")
                withContext(Dispatchers.Main) { AcceptGroupInviteErrorReporter(onError, message).invoke() }
                return@launch
            }
            withContext(Dispatchers.Main) { AcceptGroupInviteJoinReporter(onJoined, payload).invoke() }
        }
    }

    /**
     * The result of the rejection is ignored, so a failure is not reported to the UI.
     */
    fun rejectGroupInvite(groupId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            groupRepository.respondToGroupRequest(groupId, accept = false)
        }
    }

    init {
        // Connects the repository before any loop below starts.
        repository.connect()
        if (isGroup) {
            // Fetch group info from the server on open.
            viewModelScope.launch(Dispatchers.IO) {
                groupRepository.fetchGroupInfo(activePeerId)
            }
        }
        // Every preference emission re-checks the fade notice for this chat.
        viewModelScope.launch {
            preferences.observeChatPreferences().collect { repository.ensureFadeNotice(activePeerId) }
        }
        // Expired messages are purged about once per second until the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                repository.purgeExpiredMessages()
                delay(1_000L)
            }
        }
        // Refresh the contact's profile and presence every 5 s while the chat is open.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    if (!isGroup) {
                        // runCatching keeps a failed profile refresh from skipping the presence
                        // refresh that follows.
                        runCatching { profileRepository.refreshContactProfile(activePeerId) }
                        repository.refreshPresence(activePeerId)
                    }
                    // The open chat can carry a PIN; resolve it to the contact's
                    // userId and refresh presence for that id too.
                    val contact = contactDao.getContactByPin(activePeerId)
                        ?: contactDao.getContactByUserId(activePeerId)
                    // Presence is refreshed again only when the contact's userId exists and
                    // differs from activePeerId.
                    contact?.userId?.takeIf { it.isNotBlank() && it != activePeerId }
                        ?.let { repository.refreshPresence(it) }
                    // Marking the thread read every cycle also covers messages that arrive while
                    // the chat stays open.
                    repository.markThreadRead(activePeerId)
                } catch (t: Exception) {
                    // Refresh is best-effort; never crash the chat.
                }
                // The delay runs after the try block, so a failed cycle still waits five seconds
                // before the next attempt.
                delay(5_000)
            }
        }
    }
}
