/*
 * Supplies the contacts screen with the locally stored contacts and peer presence, and starts one
 * background sync of accepted contacts when created. The contact list comes from the DAO flow,
 * exposed as a StateFlow, while presence is taken directly from the chat repository. Deletion and
 * the sync both run on the IO dispatcher in the view model scope, so they are cancelled when the
 * view model is cleared.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts as syncAcceptedContactsWithApi
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.PeerPresence
import com.zenrovex.letstalkh.security.SecurePreferences

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ContactsViewModel @Inject constructor(
    private val contactDao: ContactDao,
    private val api: LetsTalkhApi,
    private val securePreferences: SecurePreferences,
    private val chatRepository: ChatRepository
) : ViewModel() {

    /**
     * Fixed fallback used for the sync when no PIN is stored.
     */
    private val myPin: String = securePreferences.pin ?: "LT000000"

    init {
        syncAcceptedContacts()
    }

    /**
     * Shared while collected and kept alive for 5000 ms after the last collector leaves; starts as
     * an empty list.
     */
    val contacts: StateFlow<List<ContactEntity>> =
        contactDao.getAllContactsFlow()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val presenceMap: StateFlow<Map<String, PeerPresence>> = chatRepository.presenceByPeerId

    fun deleteContact(pin: String) {
        viewModelScope.launch(Dispatchers.IO) {
            contactDao.deleteContactByPin(pin)
        }
    }

    private fun syncAcceptedContacts() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                syncAcceptedContactsWithApi(api, contactDao, myPin)
            } catch (_: Exception) {
                // Sync failures are ignored; locally stored contacts are still shown.
            }
        }
    }
}
