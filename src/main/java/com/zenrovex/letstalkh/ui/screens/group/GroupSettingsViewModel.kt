/*
 * Backs the group settings screen by reading the group id from saved navigation state and exposing
 * that group's stored settings and members as state flows. Refresh, settings update and admin
 * change all go through one guarded launcher. That launcher clears the last error and notice, sets
 * busy until the action ends, turns a failed Result into an error message, and sets a notice only
 * on success.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.group.GroupSettingsEntity
import com.zenrovex.letstalkh.data.network.UpdateGroupSettingsBody
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class GroupSettingsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: GroupRepository,
    private val preferences: SecurePreferences,
) : ViewModel() {

    val groupId: String = savedStateHandle["groupId"] ?: ""

    /**
     * Holds null until the repository emits. Sharing stops five seconds after the last collector
     * leaves, so a brief configuration change keeps the upstream flow running.
     */
    val settings: StateFlow<GroupSettingsEntity?> = repository.getSettingsFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val members: StateFlow<List<GroupMemberEntity>> = repository.getMembersFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null); private set

    /** Whether [member] is the signed-in user, by PIN or user id. */
    fun isMe(member: GroupMemberEntity): Boolean =
        member.memberUserId == preferences.userId ||
            member.memberPin == preferences.pin

    private fun perform(action: suspend () -> Unit) {
        // Ignores a call while another action runs, so a double tap sends no duplicate request.
        if (busy) return
        busy = true
        error = null
        notice = null
        viewModelScope.launch {
            // Cancellation is rethrown so that cancelling the scope is not shown as an error.
            try { action() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                error = e.message ?: "Could not save the change. Try again."
            } finally {
                busy = false
            }
        }
    }

    fun refresh() = perform { repository.fetchGroupInfo(groupId).getOrThrow() }

    /** Apply a settings change to the group. */
    fun updateSetting(update: UpdateGroupSettingsBody) = perform {
        repository.updateSettings(groupId, update).getOrThrow()
        notice = "Settings saved"
    }

    fun changeAdmin(pin: String, onSaved: () -> Unit) = perform {
        repository.changeAdmin(groupId, pin).getOrThrow()
        // Runs only after the transfer succeeded. If it throws, the change is reported as an error
        // and no notice is shown.
        onSaved()
        notice = "Admin transferred"
    }
}
