/*
 * Hides or unhides chats behind a password, running all work on the IO dispatcher. Hiding first
 * expands each typed peer id into the stored contact's pin and user id, then passes the map to
 * hideChats. It clears matching notifications only after that save succeeds.
 */
package com.zenrovex.letstalkh.ui.components

import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.ViewModel
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@HiltViewModel
class ChatPrivacyViewModel @Inject constructor(
    private val preferences: SecurePreferences,
    private val contactDao: ContactDao,
    @ApplicationContext private val context: Context
) : ViewModel() {
    suspend fun submit(peerIds: Set<String>, password: String, unhide: Boolean): Boolean = withContext(Dispatchers.IO) {
        if (unhide) {
            // Stops at the first peer that unhideChat rejects, because all short-circuits; peers
            // before it stay unhidden while false is returned.
            peerIds.all { preferences.unhideChat(it, password) }
        } else {
            val peerIdentities = peerIds.associateWith { peerId ->
                val contact = contactDao.getContactByPin(peerId) ?: contactDao.getContactByUserId(peerId)
                // Looks up by pin first, then by user id; an unknown peer maps to an empty set,
                // and blank fields are dropped.
                setOfNotNull(contact?.pin, contact?.userId).filter { it.isNotBlank() }.toSet()
            }
            val saved = preferences.hideChats(peerIdentities, password)
            if (saved) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                // Cancels notification ids equal to the hash code of every stored identity and of
                // the typed id itself.
                peerIdentities.forEach { (typedIdentity, identities) ->
                    (identities + typedIdentity).forEach { identity ->
                        notificationManager.cancel(identity.hashCode())
                    }
                }
            }
            saved
        }
    }
}
