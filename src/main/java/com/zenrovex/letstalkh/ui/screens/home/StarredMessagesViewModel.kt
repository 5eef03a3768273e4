/*
 * Exposes starred messages paired with a peer display name, and lets the UI unstar one or format
 * its timestamp. The list re-emits whenever the starred query or the contact list changes, and
 * stays collected for five seconds after the last subscriber leaves.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.contacts.ContactDao
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class StarredMessagesViewModel @Inject constructor(
    private val messageDao: MessageDao,
    private val contactDao: ContactDao
) : ViewModel() {

    val starred: StateFlow<List<StarredMessageItem>> =
        combine(
            messageDao.getAllStarredMessagesFlow(),
            contactDao.getAllContactsFlow()
        ) { messages, contacts ->
            messages.map { msg ->
                val contact = contacts.find { it.pin == msg.peerId || it.userId == msg.peerId }
                // A contact matches when its pin or userId equals the message's peerId; the first
                // match wins, and with none the raw peerId is shown as the name.
                StarredMessageItem(
                    message = msg,
                    peerName = contact?.displayName ?: msg.peerId
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val fmt = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())

    fun unstar(messageId: String) {
        // The write runs off the main thread; the starred list then updates through the combined
        // flow, not here.
        viewModelScope.launch(Dispatchers.IO) {
            messageDao.setStarred(messageId, false)
        }
    }

    fun formatTime(ts: Long): String = fmt.format(Date(ts))
}
