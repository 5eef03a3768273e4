/*
 * Builds a contact picker that creates a broadcast. DAO contacts are combined with the search
 * query into a sorted, filtered list, and toggle and remove update the selection set.
 * createBroadcast sends the selection to the repository on the IO dispatcher and publishes the
 * returned id; isCreating blocks overlapping runs, and resetCreatedId clears the id after use.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.repository.BroadcastRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class NewBroadcastViewModel @Inject constructor(
    private val contactDao: ContactDao,
    private val broadcastRepository: BroadcastRepository
) : ViewModel() {

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedContacts = MutableStateFlow<Set<ContactEntity>>(emptySet())
    val selectedContacts: StateFlow<Set<ContactEntity>> = _selectedContacts.asStateFlow()

    private val _createdBroadcastId = MutableStateFlow<String?>(null)
    val createdBroadcastId: StateFlow<String?> = _createdBroadcastId.asStateFlow()

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    /**
     * The upstream stays collected for 5 seconds after the last subscriber leaves, so brief gaps
     * such as configuration changes do not restart the query.
     */
    val allContacts: StateFlow<List<ContactEntity>> = contactDao.getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A query matches either the name or the pin, ignoring case. For example, "ab" matches the
     * name "Abby" and the pin "XAB1". Lowercasing the name makes the sort order case-insensitive.
     */
    val filteredContacts: StateFlow<List<ContactEntity>> = combine(
        allContacts,
        searchQuery
    ) { contacts, query ->
        if (query.isBlank()) {
            contacts.sortedBy { it.displayName.lowercase() }
        } else {
            contacts.filter {
                it.displayName.contains(query, ignoreCase = true) ||
                it.pin.contains(query, ignoreCase = true)
            }.sortedBy { it.displayName.lowercase() }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun toggleContact(contact: ContactEntity) {
        val current = _selectedContacts.value.toMutableSet()
        // Contacts are matched by pin, not object equality. A contact whose other fields changed
        // in a newer emission still toggles off.
        if (current.any { it.pin == contact.pin }) {
            current.removeAll { it.pin == contact.pin }
        } else {
            current.add(contact)
        }
        _selectedContacts.value = current
    }

    fun removeContact(contact: ContactEntity) {
        val current = _selectedContacts.value.toMutableSet()
        current.removeAll { it.pin == contact.pin }
        _selectedContacts.value = current
    }

    fun createBroadcast() {
        val selected = _selectedContacts.value.toList()
        // Returns early when nothing is selected or a creation is already running, so a repeated
        // tap starts no second request.
        if (selected.isEmpty() || _isCreating.value) return

        _isCreating.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val broadcastId = broadcastRepository.createBroadcast(selected)
                _createdBroadcastId.value = broadcastId
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop when the scope is cleared,
                // instead of treating it as a failure.
                if (e is CancellationException) throw e
                // Creation failed; no id is published and the user can try again.
            } finally {
                // Runs on success, failure and cancellation alike.
                _isCreating.value = false
            }
        }
    }

    /**
     * Clearing lets the screen act on a created id only once.
     */
    fun resetCreatedId() {
        _createdBroadcastId.value = null
    }
}
