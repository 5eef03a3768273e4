/*
 * Builds the call-history, favourites and missed-call state for the calls screen, and runs the
 * actions that clear call history. The DAO flows for calls, contacts and groups are combined with
 * the search query, a clock flow and the missed-only flag. The result is grouped display items
 * plus a favourites list. Each exposed flow uses stateIn with WhileSubscribed(5_000), so upstream
 * collection stops five seconds after the last collector leaves. Every clear action runs its DAO
 * call on Dispatchers.IO first and then clears missed-call notifications.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.call.MissedCallNotifications
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallDao
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.db.entities.isMissedCall
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class CallsViewModel @Inject constructor(
    private val callDao: CallDao,
    private val contactDao: ContactDao,
    private val securePreferences: SecurePreferences,
    private val groupDao: GroupDao, // Injected GroupDao
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Holds the option string exactly as set through setSelectedClearOption; nothing in this class
     * reads it, so the screen decides which clear method to call.
     */
    private val _selectedClearOption = MutableStateFlow("CLEAR_ONLY")
    val selectedClearOption: StateFlow<String> = _selectedClearOption.asStateFlow()

    /**
     * Kept as one shared StateFlow so that totalMissedCount and callLogs share a single DAO
     * collection instead of each querying separately.
     */
    private val recentCalls = callDao.getRecentCalls()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    /**
     * When true, the call-history list shows only missed calls.
     */
    private val _missedOnly = MutableStateFlow(false)
    val missedOnly: StateFlow<Boolean> = _missedOnly.asStateFlow()

    val unreadMissedCount: StateFlow<Int> = callDao.unreadMissedCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Counts every missed call in the recent list whether or not it has been read, unlike
     * unreadMissedCount, which comes from the DAO.
     */
    val totalMissedCount: StateFlow<Int> = recentCalls
        .map { calls -> calls.count { it.isMissedCall() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val callContacts = contactDao.getAllContactsFlow()

    /**
     * Each group is turned into a ContactEntity whose userId and pin are both the groupId and
     * whose publicKeyHex is empty. Group calls then get a name and picture through the same lookup
     * as contacts. combine waits until both flows have emitted once.
     */
    val historyContacts = combine(
        callContacts,
        groupDao.getAllGroupsFlow(),
    ) { contacts, groups ->
        contacts + groups.map { group ->
            ContactEntity(
                userId = group.groupId,
                pin = group.groupId,
                publicKeyHex = "",
                displayName = group.name,
                profilePicUrl = group.profilePicUrl,
            )
        }
    }

    /**
     * Recomputes when any of the five inputs changes, and callHistoryClock() ticks make relative
     * times refresh. The missed filter runs before grouping, so in missed-only mode each count
     * includes only missed calls.
     */
    val callLogs = combine(
        recentCalls,
        historyContacts,
        _searchQuery,
        callHistoryClock(),
        _missedOnly,
    ) { calls, contacts, query, now, missedOnlyFlag ->
        val filtered = if (missedOnlyFlag) calls.filter { it.isMissedCall() } else calls
        filtered.buildDisplayItems(contacts, query, now)
    }.flowOn(Dispatchers.Default).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList(),
    )

    /**
     * Only contacts are searched, never groups. Favourite state is read from securePreferences
     * inside the lambda, so toggling a favourite shows here only on the next contacts or query
     * emission. The query is not trimmed here.
     */
    val favouriteContacts = combine(
        callContacts,
        _searchQuery,
    ) { contacts, query ->
        contacts
            .filter { 
                securePreferences.isFavourite(it.pin) || securePreferences.isFavourite(it.userId) 
            }
            .filter { query.isBlank() || it.displayName.contains(query, ignoreCase = true) || it.pin.contains(query, ignoreCase = true) }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList(),
    )

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setSelectedClearOption(option: String) {
        _selectedClearOption.value = option
    }

    fun setMissedOnly(value: Boolean) {
        _missedOnly.value = value
    }

    /** Marks missed calls as read and clears missed-call notifications. */
    fun markMissedRead() {
        viewModelScope.launch(Dispatchers.IO) {
            callDao.markMissedCallsRead()
            MissedCallNotifications.clear(context)
        }
    }

    fun clearAllCalls() {
        viewModelScope.launch(Dispatchers.IO) {
            callDao.clearAll()
            MissedCallNotifications.clear(context)
        }
    }

    fun clearCallsWithin24Hours() {
        viewModelScope.launch(Dispatchers.IO) {
            // 24 * 60 * 60 * 1000 = 86,400,000 fits in an Int and is widened to Long by the
            // subtraction, so the cutoff is exactly one day before now.
            val last24Hours = System.currentTimeMillis() - 24 * 60 * 60 * 1000
            callDao.deleteCallsSince(last24Hours)
            MissedCallNotifications.clear(context)
        }
    }

    /** Deletes call history for the selected peers, including all of their known aliases. */
    fun clearCallsForSelectedPeers(peerIds: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            val contacts = contactDao.getAllContacts()
            // Each selected id is expanded to all of its aliases. distinct drops duplicates when
            // two selected ids resolve to the same contact.
            val peerIdsToDelete = peerIds.flatMap { contactAliases(it, contacts) }.distinct()
            // Skips the DAO call when no ids resolved; the notification clear below still runs
            // with the empty list.
            if (peerIdsToDelete.isNotEmpty()) {
                callDao.deleteCallsForPeers(peerIdsToDelete)
            }
            MissedCallNotifications.clear(context, peerIdsToDelete)
        }
    }

    /**
     * Groups calls per peer, keeps only groups that match the query, and sorts the result newest
     * first by the latest call's startedAt. Groups with no calls are dropped.
     */
    private fun List<CallEntity>.buildDisplayItems(
        contacts: List<ContactEntity>,
        query: String,
        now: Long,
    ): List<CallLogDisplayItem> {
        // The trimmed query is used here, so a query of spaces alone counts as blank and matches
        // every group.
        val normalizedQuery = query.trim()
        // The first call of each group is treated as the latest. It drives the icon, the
        // direction, the timestamp and the sort key, while count counts every call in the
        // group.
        return groupCallHistory(this, contacts).mapNotNull { (peerId, contact, calls) ->
            val latest = calls.firstOrNull() ?: return@mapNotNull null

            // Fallback order: a non-blank contact name, then the contact pin, then "Group call"
            // for group calls, else the raw peerId. For example, a contact with a blank name and
            // pin "1234" shows "1234".
            val displayName = contact?.displayName?.takeIf { it.isNotBlank() }
                ?: contact?.pin
                ?: if (latest.isGroup) "Group call" else peerId
            
            // Blank ids are removed so that a group's empty or missing fields never reach
            // isFavourite or the query match. Searching by peerId, pin or userId finds the entry.
            val favouriteIds = listOfNotNull(peerId, contact?.pin, contact?.userId).filter { it.isNotBlank() }
            val isFavourite = favouriteIds.any { securePreferences.isFavourite(it) }

            val matchesQuery = normalizedQuery.isBlank() ||
                displayName.contains(normalizedQuery, ignoreCase = true) ||
                favouriteIds.any { it.contains(normalizedQuery, ignoreCase = true) }
            // Groups that fail the query are dropped here, before the display item is built.
            if (!matchesQuery) return@mapNotNull null

            // isMissed here also requires endedAt to be set, so a call that is still ringing
            // is not shown as missed.
            CallLogDisplayItem(
                peerId = peerId,
                displayName = displayName,
                peerPin = contact?.pin ?: peerId,
                profilePicUrl = contact?.profilePicUrl,
                isMissed = latest.endedAt != null &&
                    latest.direction == CallDirection.INCOMING &&
                    latest.status == CallStatus.MISSED,
                isVideo = latest.mediaType == CallMediaType.AUDIO_VIDEO,
                direction = latest.direction,
                count = calls.size,
                formattedTime = callHistoryTimestamp(latest.startedAt, now = now),
                latestTimestamp = latest.startedAt,
                isFavourite = isFavourite,
                statusText = callHistoryLabel(latest),
                isGroup = latest.isGroup,
            )
        }.sortedByDescending { it.latestTimestamp }
    }
}
