/*
 * Builds the user's own contact code for display. Identity fields from secure preferences are
 * shown at once, then the invitation link and QR bitmap are produced on the Default dispatcher.
 * State is held in Compose state, so readers of state recompose on each change. Each refresh
 * cancels any previous job before starting another. A failure ends loading and sets an error
 * message instead of a bitmap.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.security.SecurePreferences

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class QrDisplayViewModel @Inject constructor(
    private val preferences: SecurePreferences,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _state = mutableStateOf(ContactCodeState())
    internal val state: ContactCodeState get() = _state.value
    private var refreshJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        refreshJob?.cancel()
        val pin = preferences.pin ?: ""
        val pubKey = preferences.identityPublicKeyHex ?: ""
        // A blank or missing display name falls back to the PIN.
        val displayName = preferences.displayName.orEmpty().ifBlank { pin }
        val profilePhoto = preferences.profilePhoto
        val isElite = preferences.isElite

        // Published before rendering so the identity shows immediately; the other fields keep
        // their defaults until the job below fills them.
        _state.value = ContactCodeState(
            pin,
            displayName,
            profilePhoto,
            isElite
        )

        refreshJob = viewModelScope.launch {
            val encoded = withContext(Dispatchers.Default) {
                runCatching {
                    val qrPayload = ContactQr.encode(pin, pubKey)
                    // The logo is only needed while the QR bitmap is drawn.
                    val logo = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.letstalkh_logo
                    )
                    // The finally block recycles the logo whether drawing succeeds or throws; it
                    // is skipped when decoding returned null.
                    try {
                        ContactQr.invitationLink(pin) to createContactQrBitmap(qrPayload, logo = logo)
                    } finally {
                        logo?.recycle()
                    }
                }
            }
            // Each copy keeps the identity fields set above and changes only the link, bitmap,
            // loading and error.
            encoded.fold(
                onSuccess = { (link, qr) ->
                    _state.value = _state.value.copy(
                        invitationLink = link,
                        bitmap = qr,
                        loading = false
                    )
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "Your contact identity is not ready. Finish registration or unlock the app, then try again."
                    )
                }
            )
        }
    }
}
