/*
 * Backs the group info screen: it exposes the group, its members and its settings as
 * lifecycle-aware state, derives whether the current user is an admin or may edit, and sends
 * member, role, settings and detail changes to the repositories. Most one-shot actions go through
 * perform, which lets only one run at a time and puts any failure message in actionError. Saving
 * the name, description and photo has its own saving and saveError state. The current user is
 * matched against members by stored user id or by PIN.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.group.GroupEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.group.GroupSettingsEntity
import com.zenrovex.letstalkh.data.network.UpdateGroupSettingsBody
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.media.GroupPhotoUploader
import com.zenrovex.letstalkh.security.ChatCapturePolicy
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class GroupInfoViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val groupRepository: GroupRepository,
    private val securePreferences: SecurePreferences,
    private val chatRepository: ChatRepository,
    private val photoUploader: GroupPhotoUploader,
) : ViewModel() {

    /**
     * Comes from the navigation arguments and falls back to an empty string when the key is
     * absent, so every repository call below uses that same id.
     */
    val groupId: String = savedStateHandle["groupId"] ?: ""

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for five seconds after the last
     * collector stops, so a short configuration change does not restart it.
     */
    val groupInfo: StateFlow<GroupEntity?> = groupRepository.getGroupByIdFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val members: StateFlow<List<GroupMemberEntity>> = groupRepository.getMembersFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val settings: StateFlow<GroupSettingsEntity?> = groupRepository.getSettingsFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Identify the self-member by stable user id / PIN.
    fun isMe(member: GroupMemberEntity): Boolean =
        member.memberUserId == securePreferences.getUserId() ||
            member.memberPin == myPin

    /**
     * True only when a member matches the current user and is both joined and an admin, so a
     * pending invite or a left member never counts.
     */
    val isAdmin: StateFlow<Boolean> = members.map { list ->
        list.any {
            (it.memberPin == myPin || it.memberUserId == securePreferences.getUserId()) &&
                it.status == "joined" && it.role == "admin"
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** Whether the user may edit the group's name/description/photo: an admin, or a joined
     *  member when the group settings allow editing. */
    val canEdit: StateFlow<Boolean> = combine(members, settings) { list, s ->
        list.any { m ->
            isMe(m) && m.status == "joined" &&
                (m.role == "admin" || (s?.allowEditGroupSettings == true))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * This runs after _busy and _actionError are initialised because Kotlin runs initialisers in
     * declaration order, and perform reads both of them.
     */
    init {
        refresh()
    }

    fun clearActionError() { _actionError.value = null }

    /**
     * Runs one action at a time: while one is in flight, later calls return silently and are not
     * queued. Cancellation is rethrown so the coroutine still stops, and busy is cleared in
     * finally on every path.
     */
    private fun perform(block: suspend () -> Unit) {
        if (_busy.value) return

        _busy.value = true
        _actionError.value = null

        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _actionError.value = e.message ?: "Could not complete the action. Please try again."
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Set the group's capture policy. [onError] runs if the server rejects the update.
     */
    fun setCapturePolicy(policy: ChatCapturePolicy, onError: () -> Unit) {
        // This bypasses perform, so it is not blocked by busy and a failure calls onError instead
        // of setting actionError. Only WithMedia maps to "with_media"; every other policy sends
        // "without_media".
        viewModelScope.launch {
            val result = groupRepository.updateSettings(
                groupId,
                UpdateGroupSettingsBody(
                    allow_screenshot = policy.allowsScreenshot,
                    screenshot_mode = if (policy == ChatCapturePolicy.WithMedia)
                        "with_media" else "without_media",
                ),
            )
            if (result.isFailure) onError()
        }
    }

    fun refresh() = perform {
        groupRepository.fetchGroupInfo(groupId).getOrThrow()
    }

    /** Accept (true) or decline (false) a pending group invite; on decline, [onDeclined]. */
    fun respond(accept: Boolean, onDeclined: () -> Unit) = perform {
        groupRepository.respondToGroupRequest(groupId, accept).getOrThrow()
        // Runs only after the server call succeeds, because getOrThrow throws first on failure.
        if (!accept) onDeclined()
    }

    /**
     * If the removal fails, getOrThrow throws, so the roster refetch is skipped.
     */
    fun removeMember(pin: String) = perform {
        groupRepository.removeMember(groupId, pin).getOrThrow()
        // Pick up the updated roster so the UI reflects the removal.
        groupRepository.fetchGroupInfo(groupId).getOrThrow()
    }

    /**
     * Toggles the role: an admin becomes "member", and any other role, including an unknown one,
     * becomes "admin".
     */
    fun setRole(member: GroupMemberEntity) = perform {
        groupRepository.setMemberRole(
            groupId,
            member.memberPin,
            if (member.role == "admin") "member" else "admin",
        ).getOrThrow()
    }

    /** Update the group's settings. */
    fun updatePermission(update: UpdateGroupSettingsBody) = perform {
        groupRepository.updateSettings(groupId, update).getOrThrow()
    }

    /** Report this group, with an optional screenshot. */
    suspend fun report(reason: String, screenshot: Uri?) {
        chatRepository.reportChat(groupId, reason, screenshot = screenshot)
    }

    /**
     * Set the group's fade duration.
     */
    suspend fun setFade(duration: Long?) {
        chatRepository.setFadeDuration(groupId, duration)
    }

    /** Leave the group, then [onLeft] so the screen can navigate out. */
    fun exitGroup(onLeft: () -> Unit) = perform {
        groupRepository.exitGroup(groupId).getOrThrow()
        onLeft()
    }

    /** Rename / re-describe the group. */
    fun updateGroup(name: String? = null, description: String? = null) {
        // Runs on the IO dispatcher and discards the repository result, so a failure here reaches
        // neither actionError nor saveError.
        viewModelScope.launch(Dispatchers.IO) {
            groupRepository.updateGroup(groupId, name, description)
        }
    }

    /**
     * Read fresh on each access. When no PIN is stored it returns the fixed literal, which is then
     * compared against members.
     */
    val myPin: String
        get() = securePreferences.getPin() ?: "LT000000"

    /**
     * Independent of busy, so a details save can run while a perform action is in flight.
     */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _saveError = MutableStateFlow<String?>(null)
    val saveError: StateFlow<String?> = _saveError.asStateFlow()

    fun clearSaveError() { _saveError.value = null }

    /**
     * Save edited group name/description (and photo). A newly picked [photo] is uploaded first;
     * [removePhoto] clears the photo; otherwise the photo is left untouched.
     */
    fun saveGroupDetails(
        name: String,
        description: String,
        photo: Uri?,
        removePhoto: Boolean,
        onSaved: () -> Unit,
    ) {
        if (_saving.value) return
        // Reads canEdit's cached value, which stays false until that flow has been collected and
        // the members or settings have loaded.
        if (!canEdit.value) {
            _saveError.value = "You cannot edit group details."
            return
        }
        // isBlank rejects whitespace-only names such as "   ". The name is trimmed only when it is
        // sent.
        if (name.isBlank()) {
            _saveError.value = "Enter a group name."
            return
        }
        _saving.value = true
        _saveError.value = null
        viewModelScope.launch {
            try {
                // With a picked photo, the upload result is sent even if removePhoto is true. With
                // removePhoto alone, "" is sent. With neither, null is sent.
                val photoId: String? = when {
                    photo != null -> photoUploader.upload(photo)
                    removePhoto -> ""          // empty string clears the photo
                    else -> null               // untouched
                }
                groupRepository.updateGroup(
                    groupId = groupId,
                    name = name.trim(),
                    description = description.trim(),
                    profilePicUrl = photoId,
                ).getOrThrow()
                // Runs only after the update succeeds, so a failed save leaves the editor open
                // with saveError set.
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _saveError.value = e.message ?: "Could not save group details. Please try again."
            } finally {
                _saving.value = false
            }
        }
    }
}
