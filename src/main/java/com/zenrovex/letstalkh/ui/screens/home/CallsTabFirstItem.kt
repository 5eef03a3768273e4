/*
 * Renders the contact at a given index as a CallContactRow whose voice and video actions pass that
 * contact's pin and display name to the matching start callback. Both actions are remembered, so
 * recomposing with the same inputs reuses the same instances.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class CallsTabFirstItem(
    private val items: List<ContactEntity>,
    private val onStartVoiceCall: (String, String) -> Unit,
    private val onStartVideoCall: (String, String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val contact = items[index]
        // The cached action is kept unless the callback or the contact changed.
        val onVoiceCall = remember(onStartVoiceCall, contact) {
            CallsTabVoiceCallAction(onStartVoiceCall, contact)
        }
        // Keyed on the video callback only, so a new voice callback leaves this action cached.
        val onVideoCall = remember(onStartVideoCall, contact) {
            CallsTabVideoCallAction(onStartVideoCall, contact)
        }
        CallContactRow(contact, onVoiceCall, onVideoCall)
    }
}
