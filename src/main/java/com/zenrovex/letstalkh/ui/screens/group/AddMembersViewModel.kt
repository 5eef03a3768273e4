/*
 * Backs a screen that adds contacts to a group: it reads the group id from saved state, watches
 * all contacts and the group's current members, and derives the contacts not yet in the group,
 * narrowed by a search query. The user builds a selection set, and addSelectedMembers sends those
 * pins to the repository, reporting progress through isAdding and the outcome through addResult.
 * Derived lists stay shared while collected and are kept alive for 5 seconds after the last
 * collector leaves.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Add Members ViewModel for group chat
 */
@HiltViewModel
class AddMembersViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val contactDao: ContactDao,
    private val groupRepository: GroupRepository,
    private val securePreferences: SecurePreferences
) : ViewModel() {

    val groupId: String = savedStateHandle.get<String>("groupId") ?: ""

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Membership in the selection uses ContactEntity equality, so toggling the same contact twice
     * removes it again.
     */
    private val _selectedContacts = MutableStateFlow<Set<ContactEntity>>(emptySet())
    val selectedContacts: StateFlow<Set<ContactEntity>> = _selectedContacts.asStateFlow()

    private val _isAdding = MutableStateFlow(false)
    val isAdding: StateFlow<Boolean> = _isAdding.asStateFlow()

    /**
     * Null until the first add attempt; it then holds the latest outcome, and nothing here resets
     * it.
     */
    private val _addResult = MutableStateFlow<AddMembersResult?>(null)
    val addResult: StateFlow<AddMembersResult?> = _addResult.asStateFlow()

    // Existing members
    private val existingMembers: StateFlow<List<GroupMemberEntity>> = groupRepository.getMembersFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // All contacts
    val allContacts: StateFlow<List<ContactEntity>> = contactDao.getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Contacts that are not yet members of the group
    val availableContacts: StateFlow<List<ContactEntity>> = combine(
        allContacts,
        existingMembers
    ) { contacts, members ->
        val memberPins = members.map { it.memberPin }.toSet()
        // Matching is by pin only: contacts with pins A, B and C against member pins {B} leave A
        // and C.
        contacts.filter { it.pin !in memberPins }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Available contacts matching the search query by name or PIN
    val filteredContacts: StateFlow<List<ContactEntity>> = combine(
        availableContacts,
        _searchQuery
    ) { contacts, query ->
        if (query.isBlank()) contacts
        else contacts.filter { contact ->
            contact.displayName.contains(query, ignoreCase = true) ||
                contact.pin.contains(query, ignoreCase = true)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun toggleContact(contact: ContactEntity) {
        // A fresh copy is assigned so the StateFlow sees a new, unequal value and emits it.
        val current = _selectedContacts.value.toMutableSet()
        if (contact in current) {
            current.remove(contact)
        } else {
            current.add(contact)
        }
        _selectedContacts.value = current
    }

    fun removeContact(contact: ContactEntity) {
        val current = _selectedContacts.value.toMutableSet()
        current.remove(contact)
        _selectedContacts.value = current
    }

    fun addSelectedMembers() {
        // Skips the call while an add is in progress or when nothing is selected.
        if (_isAdding.value || _selectedContacts.value.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            _isAdding.value = true

            // Pins are read when the coroutine runs, and the success count is the number of pins
            // sent.
            val memberPins = _selectedContacts.value.map { it.pin }
            val result = groupRepository.addMembers(groupId, memberPins)

            result.onSuccess {
                _addResult.value = AddMembersResult.Success(memberPins.size)
            }.onFailure { e ->
                _addResult.value = AddMembersResult.Error(e.message ?: "Failed to add members")
            }

            // Cleared after either success or failure so the next add can start.
            _isAdding.value = false
        }
    }

    /**
     * Reads the limit from preferences on each call.
     */
    fun getMaxGroupMembers(): Int = securePreferences.getMaxGroupMembers()
}
