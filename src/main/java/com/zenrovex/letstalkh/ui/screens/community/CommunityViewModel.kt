/*
 * Backs the community screens. With a blank community id it loads the list of communities;
 * otherwise it loads one community's details and acts on them. Every action goes through perform,
 * which runs one request at a time on viewModelScope, sets busy while it runs and turns failures
 * into the error message. After a change, most actions call load again so detail comes fresh from
 * the server, and the navigation callbacks run only after the requests before them succeed.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.network.AddGroupMembersBody
import com.zenrovex.letstalkh.data.network.CommunityAcceptBody
import com.zenrovex.letstalkh.data.network.CommunityDetailsBody
import com.zenrovex.letstalkh.data.network.CommunityDto
import com.zenrovex.letstalkh.data.network.CommunityEditBody
import com.zenrovex.letstalkh.data.network.CommunityGroupBody
import com.zenrovex.letstalkh.data.network.CommunityGroupDto
import com.zenrovex.letstalkh.data.network.CommunityMemberDto
import com.zenrovex.letstalkh.data.network.GroupDto
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.MemberRoleBody
import com.zenrovex.letstalkh.data.network.requireSuccess
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.Lazy
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class CommunityViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val api: LetsTalkhApi,
    private val groups: Lazy<GroupRepository>,
    contactDao: ContactDao,
    private val preferences: SecurePreferences
) : ViewModel() {
    /**
     * A missing communityId argument gives a blank id, which load treats as list mode rather than
     * detail mode.
     */
    val id: String = savedStateHandle["communityId"] ?: ""

    var communities by mutableStateOf(emptyList<CommunityDto>()); private set
    var detail by mutableStateOf<CommunityDetailsBody?>(null); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * Stays collected for five seconds after the last collector leaves and starts as an empty
     * list.
     */
    val contacts: StateFlow<List<ContactEntity>> = contactDao.getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    var eligibleGroups by mutableStateOf(emptyList<GroupDto>()); private set

    init { refresh() }

    // Matches the current user by id first, then falls back to the stored PIN.
    val me: CommunityMemberDto? get() {
        // With no detail loaded the member list is empty, so me is null and isAdmin is false; the
        // PIN fallback never matches when no PIN is stored.
        val members = detail?.members.orEmpty()
        val myId = preferences.getUserId()
        val pin = preferences.getPin()
        return members.firstOrNull { it.user_id == myId }
            ?: members.firstOrNull { !pin.isNullOrBlank() && it.pin.equals(pin, true) }
    }
    /**
     * An invited member whose role is already admin is not treated as admin until status is
     * joined.
     */
    val isAdmin get() = me?.role == "admin" && me?.status == "joined"
    fun clearError() { error = null }

    // Runs one request at a time; failures end up in `error`.
    private fun perform(block: suspend () -> Unit) {
        // Calls made while a request is running are dropped rather than queued, so their callbacks
        // never run.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation, for example when the ViewModel is
                // cleared, is not reported as an error.
                throw e
            } catch (e: IOException) {
                error = "Could not reach LetsTalkh. Check your connection and try again."
            } catch (e: Exception) {
                // The error(...) calls in this class throw IllegalStateException, and its message
                // lands here. For example, a null body on create shows "Could not read the new
                // community. Refresh the list."
                error = e.message ?: "Could not complete the request. Please try again."
            } finally {
                // Reset even on failure so later actions are not blocked.
                busy = false
            }
        }
    }

    private suspend fun load() {
        if (id.isBlank()) {
            val response = api.getCommunities()
            response.requireSuccess()
            communities = response.body()?.communities.orEmpty()
        } else {
            val response = api.getCommunity(id)
            response.requireSuccess()
            // A null body throws, so the previous detail is kept and error shows "Community
            // unavailable".
            detail = response.body()
                ?: error("Community unavailable")
        }
    }

    fun refresh() = perform { load() }

    fun create(name: String, description: String, onCreated: (String) -> Unit) = perform {
        val response = api
            .createCommunity(CommunityEditBody(name.trim(), description.trim()))
        response.requireSuccess()
        val dto = response
            .body()
            ?: error("Could not read the new community. Refresh the list.")
        // The new community goes first, and any entry with the same id is dropped so it never
        // appears twice.
        communities = listOf(dto) + communities.filterNot { it.id == dto.id }
        onCreated(dto.id)
    }

    fun edit(name: String, description: String, onSaved: () -> Unit) = perform {
        api.updateCommunity(id, CommunityEditBody(name.trim(), description.trim())).requireSuccess()
        // Reloading before onSaved lets the screen see the saved values; if the reload fails,
        // onSaved is skipped even though the update succeeded.
        load(); onSaved()
    }

    fun invite(pins: List<String>, onSaved: () -> Unit) = perform {
        api.inviteCommunityMembers(id, AddGroupMembersBody(pins)).requireSuccess()
        load(); onSaved()
    }

    fun respond(accept: Boolean, onDeclined: () -> Unit) = perform {
        api.respondCommunity(id, CommunityAcceptBody(accept)).requireSuccess()
        // Declining calls onDeclined without reloading, while accepting reloads so the member's
        // status updates.
        if (!accept) onDeclined() else load()
    }

    fun role(member: CommunityMemberDto) = perform {
        // Toggles the role: an admin becomes member, and any other role becomes admin.
        api.setCommunityRole(id, member.pin, MemberRoleBody(if (member.role == "admin") "member" else "admin")).requireSuccess()
        load()
    }

    fun remove(member: CommunityMemberDto, onLeft: () -> Unit) = perform {
        // Checked before the request. Removing yourself calls onLeft instead of reloading.
        val leaving = member.user_id == me?.user_id
        api.removeCommunityMember(id, member.pin).requireSuccess()
        if (leaving) onLeft() else load()
    }
    fun delete(onDeleted: () -> Unit) = perform { api.deleteCommunity(id).requireSuccess(); onDeleted() }
    fun loadEligibleGroups() = perform {
        // Cleared first so a failed request leaves an empty list rather than the previous result.
        eligibleGroups = emptyList()
        val response = api.getEligibleCommunityGroups(id)
        response.requireSuccess()
        eligibleGroups = response.body()?.groups.orEmpty()
    }
    fun link(groupId: String, onSaved: () -> Unit) = perform {
        api.linkCommunityGroup(id, CommunityGroupBody(groupId)).requireSuccess()
        load()
        onSaved()
    }
    fun unlink(groupId: String) = perform {
        api.unlinkCommunityGroup(id, groupId).requireSuccess()
        load()
    }
    fun openGroup(group: CommunityGroupDto, onOpen: (String) -> Unit) = perform {
        if (!group.joined) {
            api.joinCommunityGroup(id, group.id).requireSuccess()
            // Marks the group joined in the local copy instead of reloading; detail stays null if
            // none was loaded.
            detail = detail?.let { loaded ->
                loaded.copy(groups = loaded.groups.map { if (it.id == group.id) it.copy(joined = true) else it })
            }
        }
        // getOrThrow turns a failed fetch into an exception, so onOpen is skipped and the message
        // shows in error, while the join above still stands.
        groups.get().fetchGroupInfo(group.id).getOrThrow()
        onOpen(group.id)
    }
}
