/*
 * Backs a group chat screen. It reads the group id from saved navigation state and exposes group
 * info, members, settings, an admin flag, visible messages and contacts as StateFlows that stay
 * active for 5 seconds after the last collector leaves. User actions such as sending, deleting,
 * starring, forwarding, downloading and Talk & Flip are passed to the repositories, mostly in
 * coroutines on the IO dispatcher. Creating the view model starts translation preparation that
 * reruns on every preference emission, and also starts one fetch of group info.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.group.GroupEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.group.GroupSettingsEntity
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class GroupChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val groupRepository: GroupRepository,
    private val chatRepository: ChatRepository,
    private val databaseHolder: DatabaseHolder,
    private val securePreferences: SecurePreferences,
    private val talkAndFlipEngine: TalkAndFlipEngine
) : ViewModel() {
    val translationProgress: StateFlow<Map<String, String>> = chatRepository.translationProgress
    val mediaProgress: StateFlow<Map<String, MediaSendProgress>> = chatRepository.mediaProgress
    /**
     * A missing argument becomes an empty string, and every flow below then queries with that
     * empty id.
     */
    val groupId: String = savedStateHandle.get<String>("groupId") ?: ""

    val groupInfo: StateFlow<GroupEntity?> = groupRepository.getGroupByIdFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val members: StateFlow<List<GroupMemberEntity>> = groupRepository.getMembersFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val settings: StateFlow<GroupSettingsEntity?> = groupRepository.getSettingsFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * myPin is a getter with no backing field, so using it here before its declaration works: each
     * member-list emission reads the current pin from securePreferences. Admin status needs an
     * exact, case-sensitive "admin" role on the row whose pin matches.
     */
    val isAdmin: StateFlow<Boolean> = members.map { list ->
        list.any { it.memberPin == myPin && it.role == "admin" }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Key-distribution, invite and call-signal control messages are stored under the group's peer
     * id but removed from the visible list. A null type counts as TEXT and null content as empty,
     * so content such as "  SKDM::x" is hidden after trimming even when its type is TEXT.
     */
    val messages: StateFlow<List<MessageEntity>> = databaseHolder.messageDao().getMessagesForPeerFlow(groupId)
        .map { list ->
            list.filter { msg ->
                val type = msg.type ?: "TEXT"
                val content = msg.content ?: ""
                type != "GROUP_INVITE" &&
                type != "SENDER_KEY_DISTRIBUTION" &&
                type != "SKDM" &&
                !content.trim().startsWith("SKDM::") &&
                type != "GROUP_CALL_SIGNAL" &&
                !content.trim().startsWith("GROUP_CALL_SIGNAL::")
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allContacts: StateFlow<List<ContactEntity>> = databaseHolder.contactDao().getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope, so translation is prepared again
            // after every preference change, not only once.
            securePreferences.observeChatPreferences().collect {
                chatRepository.prepareChatTranslation(groupId)
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            groupRepository.fetchGroupInfo(groupId)
        }
    }

    /**
     * Falls back to a fixed placeholder pin when none is stored. Admin checks and sender matching
     * then compare against that value.
     */
    val myPin: String get() = securePreferences.getPin() ?: "LT000000"
    val myDisplayName: String get() = securePreferences.getEffectiveDisplayName()

    fun sendMessage(text: String, replyToId: String? = null) {
        // Whitespace-only input is dropped, and surrounding whitespace is removed before sending.
        if (text.isBlank()) return
        chatRepository.sendGroupMessage(groupId, text.trim(), replyToId)
    }

    fun sendGroupAttachments(caption: String, attachments: List<PendingMediaAttachment>, replyToId: String? = null) {
        chatRepository.sendGroupAttachments(groupId, caption, attachments, replyToId)
    }

    /**
     * Unlike the fire-and-forget actions, this suspends and returns the repository's Job, so the
     * caller can wait for the removal to finish.
     */
    suspend fun removeMessages(ids: List<String>, unsend: Boolean): Job {
        return chatRepository.removeSelectedMessages(groupId, ids, unsend)
    }

    fun deleteMessages(messageIds: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            chatRepository.deleteMessages(messageIds)
        }
    }

    fun starMessages(messageIds: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            // Ids are handled one after another in one coroutine, with one toggleStarred call
            // each.
            messageIds.forEach { chatRepository.toggleStarred(it) }
        }
    }

    fun forwardMessage(messageId: String, targetPeerId: String, targetPublicKeyHex: String = "") {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = chatRepository.getMessageById(messageId) ?: return@launch
            // An explicit key is used as given. Otherwise the target is looked up as a contact by
            // user id and then by pin, and an empty key is passed if neither lookup matches.
            var pubKey = targetPublicKeyHex
            if (pubKey.isBlank()) {
                val contact = databaseHolder.contactDao().getContactByUserId(targetPeerId) 
                    ?: databaseHolder.contactDao().getContactByPin(targetPeerId)
                pubKey = contact?.publicKeyHex ?: ""
            }
            // The forwarded-from id is the user's own id for messages sent by the user, and the
            // original peer id for received ones.
            val senderId = if (msg.isSentByMe) securePreferences.getUserId() else msg.peerId
            chatRepository.sendMessage(targetPeerId, pubKey, msg.content, forwardedFrom = senderId)
        }
    }

    /**
     * onComplete runs on an IO thread, so UI work inside the callback has to switch threads.
     */
    fun downloadMedia(messageIds: List<String>, onComplete: (Int) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            var totalSaved = 0
            messageIds.forEach { messageId ->
                val msg = chatRepository.getMessageById(messageId) ?: return@forEach
                val content = msg.content ?: return@forEach
                // Messages without the media prefix, and missing messages, add nothing to the
                // count.
                if (content.startsWith("letstalkh-media-v1:")) {
                    val json = content.removePrefix("letstalkh-media-v1:")
                    // A failure skips the remaining attachments of this message
                    try {
                        val payload = Gson().fromJson(json, MediaMessagePayload::class.java)
                        payload.attachments.forEach { attachment ->
                            val ok = chatRepository.saveMediaToDownloads(attachment)
                            if (ok) totalSaved++
                        }
                    } catch (_: Exception) { }
                }
            }
            // Counts successful saves across all messages. For example, media messages with 3 and
            // 2 attachments where one save fails report 4.
            onComplete(totalSaved)
        }
    }

    suspend fun getDecryptedMediaUri(attachment: MediaAttachmentMetadata): Uri {
        return chatRepository.downloadAndDecryptToCache(attachment)
    }

    fun retryMedia(id: String) {
        chatRepository.retryMediaMessage(id)
    }

    fun translateMessage(id: String) {
        chatRepository.translateMessage(id)
    }

    fun getSenderName(senderPin: String): String {
        val member = members.value.find { it.memberPin == senderPin }
        // A missing member or a blank display name gives a label built from the last four pin
        // characters: "LT123456" becomes "User 3456". The lookup uses only the members snapshot
        // held at call time.
        return member?.displayName?.ifBlank { null } ?: "User ${senderPin.takeLast(4)}"
    }

    fun markThreadRead() {
        viewModelScope.launch(Dispatchers.IO) {
            chatRepository.markThreadRead(groupId)
        }
    }

    fun updateGroupName(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            groupRepository.updateGroup(groupId, name)
        }
    }

    fun exitGroup() {
        viewModelScope.launch(Dispatchers.IO) {
            groupRepository.exitGroup(groupId)
        }
    }

    // ── Talk & Flip ──────────────────────────────────────────────────────────
    fun talkAndFlipConvert(messageId: String) {
        // This launch has no dispatcher argument, so it runs on viewModelScope's main dispatcher,
        // unlike the IO launches elsewhere.
        viewModelScope.launch {
            chatRepository.transcribeVoiceMessage(messageId)
        }
    }

    fun talkAndFlipTextToVoice(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = chatRepository.getMessageById(messageId) ?: return@launch
            // The message's text is synthesized to a voice file, and the URI is stored only when
            // synthesis returns one, so a null result leaves the message unchanged.
            val voiceUri = talkAndFlipEngine.synthesizeTextToVoiceFile(msg.content, groupId)
            if (voiceUri != null) {
                chatRepository.updateGeneratedVoiceUri(messageId, voiceUri)
            }
        }
    }
}
