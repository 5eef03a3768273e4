/*
 * Runs the add-contact flow: a typed or scanned PIN is checked, the peer's public profile is
 * fetched, and a contact request can then be sent. Compose state fields hold both the query and
 * the lookup result. updateSearchDigits clears them and starts setPinAndFetchProfile once six
 * digits are present. That lookup must reach FOUND before onSendRequest will send. Each new lookup
 * cancels the previous profileFetch job, and results are written to state from Main-dispatched
 * child coroutines.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@HiltViewModel
class AddContactViewModel @Inject constructor(
    private val api: LetsTalkhApi,
    private val securePreferences: SecurePreferences
) : ViewModel() {

    var pin by mutableStateOf("")
    var displayName by mutableStateOf("")
    var publicKeyHex by mutableStateOf("")
    var errorMessage by mutableStateOf<String?>(null)
    var isSubmitting by mutableStateOf(false)

    var searchState by mutableStateOf(SearchState.IDLE)

    var searchQuery by mutableStateOf("")

    var peerInitials by mutableStateOf("")

    var peerProfilePicUrl by mutableStateOf<String?>(null)

    var peerProfilePicPrivacy by mutableStateOf("contacts_only")

    var isElite by mutableStateOf(false)

    var requestMessage by mutableStateOf("")

    var requestSent by mutableStateOf(false)

    /**
     * Raw input of the latest accepted lookup. It is used to skip duplicate calls while loading
     * and to replay the lookup on retry.
     */
    private var lastLookup: String? = null
    private var profileFetch: Job? = null
    private var myPin: String = ""

    init {
        // Own PIN for the self-add checks and as the requester in sendContactRequest. It falls
        // back to a fixed value when none is stored.
        myPin = securePreferences.getPin() ?: "LT000000"
    }

    fun updateSearchDigits(raw: String) {
        if (isSubmitting) return
        val digits = contactPinDigits(raw)
        // For example, digits 456987 become LT456987, and empty input gives an empty query.
        val lookup = if (digits.isEmpty()) "" else "LT$digits"
        // Returns early on an unchanged query, so repeating the same text does not wipe a profile
        // that was already found.
        if (lookup == searchQuery) return
        profileFetch?.cancel()
        lastLookup = null
        searchQuery = lookup
        pin = ""
        publicKeyHex = ""
        errorMessage = null
        requestSent = false
        displayName = ""
        peerInitials = ""
        peerProfilePicUrl = null
        searchState = SearchState.IDLE
        // Only a full six-digit entry starts a lookup. Shorter input leaves the state IDLE.
        if (digits.length == 6) {
            setPinAndFetchProfile(lookup)
        }
    }

    fun setPinAndFetchProfile(scannedPin: String) {
        if (isSubmitting) return
        // A second call with the same input while it is still loading is ignored, so repeated
        // scans do not restart the request.
        if (searchState == SearchState.LOADING && lastLookup == scannedPin) return

        profileFetch?.cancel()
        // The parsed identity may also carry a public key, which is compared with the server's key
        // below.
        val identity = ContactQr.parse(scannedPin).getOrNull()
        val cleanPin = identity?.pin.orEmpty()
        if (identity == null) {
            errorMessage = "PIN must be in format LT + 6 digits (e.g. LT456987)"
            searchState = SearchState.NOT_FOUND
            return
        }
        if (cleanPin == myPin) {
            errorMessage = "You cannot add yourself"
            searchState = SearchState.NOT_FOUND
            return
        }

        // Recorded only after validation, so a retry always repeats the last well-formed lookup.
        lastLookup = scannedPin
        pin = cleanPin
        searchQuery = cleanPin
        searchState = SearchState.LOADING
        errorMessage = null
        requestSent = false
        displayName = ""
        peerInitials = ""
        peerProfilePicUrl = null
        requestMessage =
            "Hey! ${securePreferences.getPin() ?: "User"} wants to connect with you. LetsTalkh?"

        profileFetch = viewModelScope.launch {
            try {
                val response = api.getPublicProfile(cleanPin, myPin)
                // Stops here if a newer lookup cancelled this job while the request was in flight.
                ensureActive()
                val body = response.body()
                when {
                    response.isSuccessful && body != null -> launch(Dispatchers.Main) {
                        // A key embedded in the invitation must match the key the server reports.
                        val expectedKey = identity.publicKeyHex
                        // The comparison ignores case. If the invitation carries no key, the
                        // server's key is accepted as is.
                        if (expectedKey != null &&
                            !expectedKey.equals(body.public_key_hex, ignoreCase = true)
                        ) {
                            errorMessage =
                                "This invitation no longer matches this contact’s identity. Ask them to share it again."
                            searchState = SearchState.NOT_FOUND
                            return@launch
                        }
                        publicKeyHex = body.public_key_hex
                        peerInitials = body.initials.orEmpty()
                        peerProfilePicUrl = body.profile_pic_url
                        peerProfilePicPrivacy = body.profile_pic_privacy
                        isElite = body.is_elite
                        // displayName was cleared above and is only replaced when the server sends
                        // one.
                        body.display_name?.let { displayName = it }
                        searchState = SearchState.FOUND
                    }

                    response.code() == 404 -> launch(Dispatchers.Main) {
                        searchState = SearchState.NOT_FOUND
                    }

                    response.code() == 403 -> launch(Dispatchers.Main) {
                        searchState = SearchState.BLOCKED
                    }

                    else -> launch(Dispatchers.Main) {
                        // A 401 gets a session message. Any other code is shown in the text, such
                        // as "(500)".
                        errorMessage = if (response.code() == 401) {
                            "Your session expired. Unlock LetsTalkh and try again."
                        } else {
                            "Could not search contacts (${response.code()}). Try again."
                        }
                        searchState = SearchState.ERROR
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below does not report a cancelled lookup as a
                // connection failure.
                throw e
            } catch (e: Exception) {
                // A failure that arrives after cancellation throws here instead of showing an
                // error.
                ensureActive()
                launch(Dispatchers.Main) {
                    errorMessage = "Could not reach LetsTalkh. Check your connection and try again."
                    searchState = SearchState.ERROR
                }
            }
        }
    }

    fun retryProfileLookup() {
        // Does nothing until a valid lookup has been started.
        lastLookup?.let { setPinAndFetchProfile(it) }
    }

    fun onSendRequest(onSuccess: (String) -> Unit) {
        // Once the request is sent, the same action calls onSuccess with the peer's PIN right
        // away.
        if (requestSent) {
            onSuccess(pin)
            return
        }

        if (isSubmitting) return

        if (searchState != SearchState.FOUND) return

        // Checked again because pin is public mutable state and may have changed since the lookup.
        val cleanPin = pin.trim().uppercase()
        if (cleanPin == myPin) {
            errorMessage = "You cannot add yourself"
            return
        }

        if (!ContactQr.validPin(cleanPin)) {
            errorMessage = "PIN must be in format LT + 6 digits (e.g. LT456987)"
            return
        }

        // While this flag is true, search edits, new lookups and repeat sends are all ignored.
        // Every exit path below resets it.
        isSubmitting = true
        errorMessage = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val body = SendContactRequestBody(myPin, cleanPin, requestMessage)
                val response = api.sendContactRequest(body)

                if (response.isSuccessful) {
                    val res = response.body()
                    // Success requires a status of "pending". A null body or any other status
                    // falls through to the error handling below.
                    if (res?.status.equals("pending", ignoreCase = true)) {
                        launch(Dispatchers.Main) {
                            isSubmitting = false
                            requestSent = true
                        }
                        return@launch
                    }
                }

                // Prefer the server's "error" field; fall back to a generic message with the status code.
                val errorMsg = runCatching {
                    // The error body may be absent or not a JSON object with a string "error". Any
                    // such failure becomes null through runCatching.
                    JsonParser.parseString(response.errorBody()?.string()).asJsonObject.get("error").asString
                }.getOrNull() ?: "Could not send the request (${response.code()}). Try again."

                launch(Dispatchers.Main) {
                    isSubmitting = false
                    // A 409 whose message mentions "pending" is treated as a request that already
                    // exists, so it counts as sent.
                    if (response.code() == 409 && errorMsg.contains("pending", ignoreCase = true)) {
                        requestSent = true
                    } else {
                        errorMessage = errorMsg
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    isSubmitting = false
                    // The text includes the exception's message, which may be null and then shows
                    // as "null".
                    errorMessage = "Failed to send request: ${e.message}"
                }
            }
        }
    }
}
