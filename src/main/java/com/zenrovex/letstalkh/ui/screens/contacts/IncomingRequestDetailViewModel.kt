/*
 * Shows one incoming contact request and lets the user accept or reject it. The request row is
 * loaded once from the local database when the view model is created, and the screen reads the
 * result through Compose state. The respond method sends the choice to the server, saves the new
 * status locally, and for an acceptance syncs received requests to find the new contact. It may
 * send a greeting, then passes the peer's user id to the caller. Failures end up in the error
 * state.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity
import com.zenrovex.letstalkh.data.contacts.syncContactRequests
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class IncomingRequestDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val requestDao: ContactRequestDao,
    private val contactDao: ContactDao,
    private val api: LetsTalkhApi,
    securePreferences: SecurePreferences,
    private val chatRepository: ChatRepository
) : ViewModel() {
    /**
     * The id comes from the navigation arguments and falls back to 0 when missing. The load then
     * simply looks up that id.
     */
    private val requestId: Int = savedStateHandle["requestId"] ?: 0
    /**
     * The PIN is read once at construction and reused for every response and sync.
     */
    private val myPin: String = securePreferences.getPin().orEmpty()

    var request by mutableStateOf<ContactRequestEntity?>(null)
        private set
    var isResponding by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        load()
    }

    // Read on IO, written on the main thread: the view model is made during composition, and a state
    // made there but written from another thread before that composition applies is never reported.
    private fun load() = viewModelScope.launch {
        request = withContext(Dispatchers.IO) { requestDao.getRequest(requestId) }
    }

    /**
     * Only the exact string "accept" counts as acceptance. Any other action is recorded as a
     * rejection.
     */
    fun respond(action: String, onAccepted: (String) -> Unit, onRejected: () -> Unit) {
        val current = request ?: return
        // Only pending requests can be answered. After a successful response the status changes,
        // so repeated calls return here.
        if (current.status != "PENDING") return

        isResponding = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val pinToSend = myPin
                val response = api.respondToContactRequest(
                    requestId = current.id,
                    request = RespondToRequestBody(action = action, user_pin = pinToSend)
                )
                val body = response.body()
                // A non-2xx response and an empty body both become an exception, which the outer
                // catch turns into the error text.
                if (!response.isSuccessful || body == null) {
                    throw IllegalStateException("Request could not be updated (${response.code()})")
                }

                // The status is stored in the database and in state before branching, so both
                // paths persist it.
                val newStatus = if (action == "accept") "ACCEPTED" else "REJECTED"
                requestDao.updateRequestStatus(current.id, newStatus)
                request = current.copy(status = newStatus)

                if (action != "accept") {
                    launch(Dispatchers.Main) { onRejected() }
                    return@launch
                }

                // This is checked before the sync because the sync can insert the contact.
                // Checking afterwards could not tell a new contact from an old one.
                val hadAcceptedContactBefore = contactDao.getContactByPin(current.senderPin) != null
                val synced = syncContactRequests(api, contactDao, pinToSend, direction = "received")
                val acceptedDto = synced.orEmpty().firstOrNull {
                    it.id == current.id && it.status.equals("accepted", ignoreCase = true)
                }
                val contact = contactDao.getContactByPin(current.senderPin)
                // The peer id from the synced record is preferred, with the response body as
                // fallback.
                val mappedPeerUserId = acceptedDto?.peer_user_id ?: body.peer_user_id
                // The chat opens only if the stored contact's user id matches that peer id.
                val target = contact?.takeIf { it.userId == mappedPeerUserId }
                if (target == null) {
                    throw IllegalStateException("Request accepted. Refresh Request Updates to open the chat.")
                }

                // Greet only contacts that did not exist locally before this acceptance
                if (!hadAcceptedContactBefore) {
                    // A failed greeting is ignored, so the acceptance still navigates.
                    try {
                        chatRepository.sendMessage(
                            peerId = target.userId,
                            peerPublicKeyHex = target.publicKeyHex,
                            text = "Hey ${target.displayName} Glad to connect with you. Let's chat soon!"
                        )
                    } catch (e: Exception) {
                    }
                }
                // The callbacks run on Main, where navigation must happen.
                launch(Dispatchers.Main) { onAccepted(target.userId) }
            } catch (e: Exception) {
                error = e.message ?: "Unable to respond to this request"
            } finally {
                // This also runs after the early return on the reject path, so the spinner always
                // clears.
                isResponding = false
            }
        }
    }
}
