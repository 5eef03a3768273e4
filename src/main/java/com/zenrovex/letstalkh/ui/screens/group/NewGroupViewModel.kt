/*
 * Runs a two-step group creation flow. Step 0 picks contacts from the local contact table,
 * narrowed by a search query. Step 1 collects a name, a description and an optional photo. Each
 * piece of UI state is a private MutableStateFlow exposed read-only, so only the methods here
 * change it. createGroup uploads the photo if one is set and sends the selected pins to the
 * repository. It then publishes either the new group id or an error message, with isCreating
 * blocking a second run while one is in progress.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.media.GroupPhotoUploader
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.concurrent.CancellationException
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

@HiltViewModel
class NewGroupViewModel @Inject constructor(
    private val contactDao: ContactDao,
    private val groupRepository: GroupRepository,
    private val photoUploader: GroupPhotoUploader,
    private val securePreferences: SecurePreferences
) : ViewModel() {

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * A set keeps each contact at most once, based on ContactEntity equality.
     */
    private val _selectedContacts = MutableStateFlow<Set<ContactEntity>>(emptySet())
    val selectedContacts: StateFlow<Set<ContactEntity>> = _selectedContacts.asStateFlow()

    private val _groupName = MutableStateFlow("")
    val groupName: StateFlow<String> = _groupName.asStateFlow()

    private val _groupDescription = MutableStateFlow("")
    val groupDescription: StateFlow<String> = _groupDescription.asStateFlow()

    private val _groupPhotoUri = MutableStateFlow<Uri?>(null)
    val groupPhotoUri: StateFlow<Uri?> = _groupPhotoUri.asStateFlow()

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    private val _createdGroupId = MutableStateFlow<String?>(null)
    val createdGroupId: StateFlow<String?> = _createdGroupId.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _currentStep = MutableStateFlow(0)
    val currentStep: StateFlow<Int> = _currentStep.asStateFlow()

    /**
     * Holds an empty list until the DAO flow first emits. Upstream collection stops five seconds
     * after the last collector leaves, so a brief gap without collectors does not restart the
     * query.
     */
    val allContacts: StateFlow<List<ContactEntity>> = contactDao.getAllContactsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A blank query, including spaces only, shows every contact. Otherwise a contact is kept when
     * its name or pin contains the query, ignoring case; for example, "ann" keeps "Anna".
     */
    val filteredContacts: StateFlow<List<ContactEntity>> = combine(
        allContacts,
        _searchQuery
    ) { contacts, query ->
        if (query.isBlank()) contacts
        else contacts.filter { it.displayName.contains(query, ignoreCase = true) || it.pin.contains(query, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Read from preferences on every access rather than cached here.
     */
    val maxGroupMembers: Int get() = securePreferences.getMaxGroupMembers()

    fun setSearchQuery(query: String) { _searchQuery.value = query }

    /**
     * Removal is always allowed, but adding only happens below the limit. With a limit of 3 and
     * three contacts selected, tapping a fourth leaves the set unchanged.
     */
    fun toggleContact(contact: ContactEntity) {
        val current = _selectedContacts.value.toMutableSet()
        if (current.contains(contact)) {
            current.remove(contact)
        } else if (current.size < securePreferences.getMaxGroupMembers()) {
            current.add(contact)
        }
        // A new set is assigned because changing the current one in place would not make StateFlow
        // emit.
        _selectedContacts.value = current
    }

    fun removeContact(contact: ContactEntity) {
        val current = _selectedContacts.value.toMutableSet()
        current.remove(contact)
        _selectedContacts.value = current
    }

    fun setGroupName(name: String) { _groupName.value = name }
    fun setGroupDescription(description: String) { _groupDescription.value = description }
    fun setGroupPhotoUri(uri: Uri?) { _groupPhotoUri.value = uri }

    /**
     * The flow stays on step 0 while no contact is selected.
     */
    fun proceedToDetails() {
        if (_selectedContacts.value.isNotEmpty()) {
            _currentStep.value = 1
        }
    }

    fun goBackToSelection() {
        _currentStep.value = 0
    }

    fun createGroup() {
        // compareAndSet makes any call made while a creation is running return at once, so a
        // double tap cannot create two groups.
        if (!_isCreating.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            _error.value = null
            try {
                var photoPath = ""

                val uri = _groupPhotoUri.value
                if (uri != null) {
                    // If the uploader returns null, the path falls back to empty and the group is
                    // still created without a photo.
                    photoPath = photoUploader.upload(uri) ?: ""
                }

                val memberPins = _selectedContacts.value.map { it.pin }

                // A blank name is replaced with "Group"; the description is passed as typed.
                val result = groupRepository.createGroup(
                    name = _groupName.value.ifBlank { "Group" },
                    description = _groupDescription.value,
                    profilePicUrl = photoPath,
                    memberPins = memberPins
                )

                // Repository failures arrive as a failed Result rather than an exception, and
                // either outcome is published here.
                result.fold(
                    onSuccess = { groupId ->
                        _createdGroupId.value = groupId
                    },
                    onFailure = { e ->
                        _error.value = e.message ?: "Failed to create group"
                    }
                )
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the coroutine end when viewModelScope is cleared,
                // instead of showing it as an error.
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Could not create group. Please try again."
            } finally {
                // This runs after success, failure or cancellation, so the guard at the top is
                // always released.
                _isCreating.value = false
            }
        }
    }

    /**
     * Lets the UI dismiss a message after it has been shown.
     */
    fun clearError() { _error.value = null }
}
