package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class CallContactPickerItem(
    private val items: List<ContactEntity>,
    private val onCall: (ContactEntity, Boolean) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside items, so the list must match the count given to the lazy
        // list.
        val contact = items[index]
        // The stored action is reused, so CallContactRow gets the same instance until onCall or
        // the contact changes.
        val onAudioCall = remember(onCall, contact) {
            CallContactAudioAction(onCall, contact)
        }
        val onVideoCall = remember(onCall, contact) {
            CallContactVideoAction(onCall, contact)
        }
        CallContactRow(contact, onAudioCall, onVideoCall)
    }
}
