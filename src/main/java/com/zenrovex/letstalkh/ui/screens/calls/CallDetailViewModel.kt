/*
 * Builds the call-detail screen state for one peer or group and runs two background actions on its
 * history. The navigation peer id is widened into a set of aliases through the contact list, and
 * those aliases drive the call query, read marking, deletion and notification clearing alike.
 * Calls, a clock and the group row are merged, each call is mapped to a display record, and
 * records are bucketed by date key.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.call.MissedCallNotifications
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.db.entities.CallDao
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.group.GroupDao
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@HiltViewModel
class CallDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val callDao: CallDao,
    private val contactDao: ContactDao,
    private val groupDao: GroupDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Falls back to an empty string when the navigation argument is absent, so every lookup below
     * still runs with that value.
     */
    val peerId: String = savedStateHandle.get<String>("peerId") ?: ""

    /**
     * transformLatest cancels the previous inner combine whenever contacts change, so aliases and
     * the matched contact are never stale; stateIn keeps it running for 5000 ms after the last
     * collector leaves and starts from a state holding only peerId.
     */
    val uiState: StateFlow<CallDetailUiState> = contactDao.getAllContactsFlow()
        .transformLatest { contacts ->
            val aliases = contactAliases(peerId, contacts)
            emitAll(
                combine(callDao.getCallsWithPeers(aliases), callHistoryClock(), groupDao.getGroupByIdFlow(peerId)) { calls, now, group ->
                    val records = calls.map { mapRecord(it, now) }
                    val contact = contacts.firstOrNull { it.pin == peerId || it.userId == peerId }
                    // Counts as a group if a group row exists for this id or any stored call is
                    // flagged as a group call.
                    val callIsGroup = group != null || calls.any { it.isGroup }
                    // Fallback order is group name, a non-blank contact name, the contact pin,
                    // then a generic label or the raw id.
                    val displayName = group?.name
                        ?: contact?.displayName?.takeIf { it.isNotBlank() }
                        ?: contact?.pin
                        ?: if (callIsGroup) "Group call" else peerId
                    CallDetailUiState(
                        peerId = peerId,
                        displayName = displayName,
                        peerPin = contact?.pin ?: peerId,
                        profilePicUrl = group?.profilePicUrl ?: contact?.profilePicUrl,
                        groupedHistory = records.groupBy { it.dateGroupKey },
                        isGroup = callIsGroup,
                        callPeerId = contact?.takeIf { !callIsGroup }?.let { it.userId.takeIf(String::isNotBlank) ?: it.pin } ?: peerId,
                    )
                },
            )
        }
        .flowOn(Dispatchers.Default)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = CallDetailUiState(peerId = peerId),
        )

    fun markMissedRead() {
        viewModelScope.launch(Dispatchers.IO) {
            // Contacts are read once here rather than taken from uiState, so this works even with
            // no collector.
            val aliases = contactAliases(peerId, contactDao.getAllContacts())
            callDao.markMissedCallsRead(aliases)
            MissedCallNotifications.clear(context, aliases)
        }
    }

    fun clearHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            val aliases = contactAliases(peerId, contactDao.getAllContacts())
            // Deletion is skipped for an empty alias set, but notification clearing still runs.
            if (aliases.isNotEmpty()) {
                callDao.deleteCallsForPeers(aliases)
            }
            MissedCallNotifications.clear(context, aliases)
        }
    }

    private fun mapRecord(call: CallEntity, now: Long): DetailedCallRecord {
        // A fresh formatter per record avoids sharing a SimpleDateFormat across threads.
        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
        return DetailedCallRecord(
            callId = call.callId,
            direction = call.direction,
            status = call.status,
            mediaType = call.mediaType,
            timestamp = call.startedAt,
            formattedTime = timeFormat.format(Date(call.startedAt)),
            durationText = if (call.connectedAt != null && call.endedAt != null) callHistoryDuration(call.durationMs) else "",
            dateGroupKey = callHistoryDateGroup(call.startedAt, now),
            statusText = callHistoryLabel(call),
            isMissed = call.endedAt != null && call.direction == CallDirection.INCOMING && call.status == CallStatus.MISSED,
        )
    }
}
