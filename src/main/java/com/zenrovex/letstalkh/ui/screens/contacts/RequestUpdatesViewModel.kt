/*
 * Loads the user's sent and received contact requests from the server, saves accepted peers as
 * contacts, caches the requests in the local database and exposes them as state flows along with
 * loading and error state. fetchRequests runs when the view model is built and again after each
 * successful response to a request. Any exception during a fetch makes it fall back to the cached
 * rows. respondToRequest posts an accept or reject and updates the cached status. For an accept,
 * it re-syncs received requests to confirm the sender was stored as a contact, then greets new
 * contacts and hands the peer's user id to the caller on the main thread.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity
import com.zenrovex.letstalkh.data.contacts.insertAcceptedContact
import com.zenrovex.letstalkh.data.contacts.syncContactRequests
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RequestUpdatesViewModel @Inject constructor(
    private val contactRequestDao: ContactRequestDao,
    private val contactDao: ContactDao,
    private val api: LetsTalkhApi,
    private val securePreferences: SecurePreferences,
    private val chatRepository: ChatRepository
) : ViewModel() {

    /**
     * Replaced as a whole on each successful fetch, or with the cached rows when a fetch throws.
     */
    private val _sentRequests = MutableStateFlow<List<ContactRequestEntity>>(emptyList())
    val sentRequests: StateFlow<List<ContactRequestEntity>> = _sentRequests.asStateFlow()

    private val _receivedRequests = MutableStateFlow<List<ContactRequestEntity>>(emptyList())
    val receivedRequests: StateFlow<List<ContactRequestEntity>> = _receivedRequests.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Read once when the view model is built, so a PIN stored later is not seen here; a null
     * result falls back to the fixed literal.
     */
    private val myPin = securePreferences.getPin() ?: "LT000000"

    init {
        fetchRequests()
    }

    /**
     * The sent and received calls run one after the other. An exception in the first skips the
     * second and goes straight to the cache fallback. A non-2xx response or a null body leaves
     * that list and its cache untouched, with no error message.
     */
    fun fetchRequests() {
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            try {
                // 1. SENT REQUESTS (Who did I add?)
                val sentResponse = api.getContactRequests(userPin = myPin, type = "sent")
                if (sentResponse.isSuccessful && sentResponse.body() != null) {
                    val dtoList = sentResponse.body()!!.requests
                    // insertAcceptedContact is called for every request, whatever its status,
                    // before its row is built. The row's timestamp is the fetch time, and status
                    // is uppercased (for example "accepted" becomes "ACCEPTED") to match what
                    // respondToRequest writes.
                    val entities = dtoList.map { dto ->
                        contactDao.insertAcceptedContact(dto, myPin)
                        ContactRequestEntity(
                            id = dto.id,
                            senderPin = dto.sender_pin,
                            receiverPin = dto.receiver_pin,
                            message = dto.message,
                            status = dto.status.uppercase(),
                            peerDisplayName = dto.peer_display_name ?: "",
                            peerInitials = buildInitials(dto.peer_first_name, dto.peer_last_name, dto.peer_display_name),
                            peerProfilePicUrl = dto.peer_profile_pic_url ?: "",
                            peerProfilePicPrivacy = dto.peer_profile_pic_privacy ?: "contacts_only",
                            peerUserId = dto.peer_user_id,
                            peerPublicKeyHex = dto.peer_public_key_hex,
                            timestamp = System.currentTimeMillis()
                        )
                    }
                    // The cache is written before the flow, so the catch-block fallback sees this
                    // fetch's rows if a later step throws.
                    contactRequestDao.insertRequests(entities)
                    _sentRequests.value = entities
                }

                // 2. RECEIVED REQUESTS (Who added me?)
                val recResponse = api.getContactRequests(userPin = myPin, type = "received")
                if (recResponse.isSuccessful && recResponse.body() != null) {
                    val dtoList = recResponse.body()!!.requests
                    val entities = ArrayList<ContactRequestEntity>()
                    for (dto in dtoList) {
                        // An accepted request whose sender is not yet a contact gets a greeting after syncing
                        val isNewlyAccepted = dto.status.equals("accepted", ignoreCase = true) &&
                            contactDao.getContactByPin(dto.sender_pin) == null
                        // Must follow the isNewlyAccepted check, because once this insert has run
                        // the sender would already be found as a contact.
                        contactDao.insertAcceptedContact(dto, myPin)
                        if (isNewlyAccepted) {
                            val contact = contactDao.getContactByPin(dto.sender_pin)
                            // The greeting goes out only when the stored contact's user id matches
                            // the one the server reports for this request.
                            if (contact != null && contact.userId == dto.peer_user_id) {
                                chatRepository.sendMessage(
                                    contact.userId,
                                    contact.publicKeyHex,
                                    "Hey ${contact.displayName} Glad to connect with you. Let's chat soon!"
                                )
                            }
                        }
                        entities.add(
                            ContactRequestEntity(
                                id = dto.id,
                                senderPin = dto.sender_pin,
                                receiverPin = dto.receiver_pin,
                                message = dto.message,
                                status = dto.status.uppercase(),
                                peerDisplayName = dto.peer_display_name ?: "",
                                peerInitials = buildInitials(dto.peer_first_name, dto.peer_last_name, dto.peer_display_name),
                                peerProfilePicUrl = dto.peer_profile_pic_url ?: "",
                                peerProfilePicPrivacy = dto.peer_profile_pic_privacy ?: "contacts_only",
                                peerUserId = dto.peer_user_id,
                                peerPublicKeyHex = dto.peer_public_key_hex,
                                timestamp = System.currentTimeMillis()
                            )
                        )
                    }
                    contactRequestDao.insertRequests(entities)
                    _receivedRequests.value = entities
                }
            } catch (e: Exception) {
                // LOGIC: If the network fails, load what we have in the phone database
                _sentRequests.value = contactRequestDao.getSentRequests(myPin)
                _receivedRequests.value = contactRequestDao.getReceivedRequests(myPin)
                _errorMessage.value = "Could not refresh from server"
            } finally {
                // Runs on success and failure alike, so the spinner never stays on.
                _isLoading.value = false
            }
        }
    }
    /**
     * Only the exact string "accept" counts as accepting; any other action is recorded locally as
     * "REJECTED". onAccepted gets the new contact's user id and runs only on the accept path when
     * the contact check passes.
     */
    fun respondToRequest(
        requestId: Int,
        action: String,
        onAccepted: ((String) -> Unit)? = null
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val body = RespondToRequestBody(action = action, user_pin = myPin)
                val response = api.respondToContactRequest(requestId, body)

                // A non-2xx response does nothing further: no status change, no refresh and no
                // error message.
                if (response.isSuccessful) {
                    val status = if (action == "accept") "ACCEPTED" else "REJECTED"
                    contactRequestDao.updateRequestStatus(requestId, status)

                    if (action == "accept") {
                        // Looked up in the in-memory list. If the request is not there, the
                        // contact check and greeting are skipped, but the refresh still runs.
                        val request = _receivedRequests.value.firstOrNull { it.id == requestId }
                        if (request != null) {
                            // Captured before the sync, since the sync may insert the contact and
                            // would hide whether it is new.
                            val wasAlreadyContact = contactDao.getContactByPin(request.senderPin) != null
                            val refreshedRequests = syncContactRequests(
                                api = api,
                                contactDao = contactDao,
                                myPin = myPin,
                                direction = "received"
                            )
                            // A null result from the sync leaves updatedRequest null, so the id
                            // check falls back to the respond call's body.
                            val updatedRequest = refreshedRequests
                                ?.firstOrNull { it.id == requestId && it.status.equals("accepted", ignoreCase = true) }
                            val savedContact = contactDao.getContactByPin(request.senderPin)

                            // A missing contact, or one whose user id differs from the expected
                            // one, throws. The catch below then shows "Failed to respond: Request
                            // accepted…" and fetchRequests is skipped.
                            if (savedContact == null || savedContact.userId != (updatedRequest?.peer_user_id ?: response.body()?.peer_user_id)) {
                                throw IllegalStateException("Request accepted. Refresh Request Updates to open the chat.")
                            } else {
                                if (!wasAlreadyContact) {
                                    chatRepository.sendMessage(
                                        savedContact.userId,
                                        savedContact.publicKeyHex,
                                        "Hey ${savedContact.displayName} Glad to connect with you. Let's chat soon!"
                                    )
                                }
                                // Runs the caller's callback in a child coroutine on the main
                                // dispatcher, since this block runs on IO.
                                launch(Dispatchers.Main) {
                                    onAccepted?.invoke(savedContact.userId)
                                }
                            }
                        }
                    }
                    // Starts a separate coroutine, so the lists reload after both accepts and
                    // rejects without blocking this one.
                    fetchRequests()
                }
            } catch (e: Exception) {
                _errorMessage.value = "Failed to respond: ${e.message}"
            }
        }
    }

    /**
     * Uses uppercased first letters of the first and last names. Only when both are blank does it
     * take the first two space-separated parts of the display name. Examples: "ada"/null gives
     * "A"; blank names with "mary ann lee" give "MA"; all blank gives "". Two spaces in a row
     * produce an empty part that uses up one of the two slots, so "a  b" gives "A".
     */
    private fun buildInitials(firstName: String?, lastName: String?, displayName: String?): String {
        var initials = ""
        if (!firstName.isNullOrBlank()) initials += firstName.first().uppercase()
        if (!lastName.isNullOrBlank()) initials += lastName.first().uppercase()
        if (initials.isEmpty() && !displayName.isNullOrBlank()) {
            val parts = displayName.split(" ").take(2)
            for (p in parts) if (p.isNotBlank()) initials += p.first().uppercase()
        }
        return initials
    }
}
