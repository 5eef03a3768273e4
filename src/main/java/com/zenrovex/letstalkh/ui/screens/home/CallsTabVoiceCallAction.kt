/*
 * No-argument action that passes one contact's pin, then its display name, to the voice-call
 * callback.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class CallsTabVoiceCallAction(
    private val onStartVoiceCall: (String, String) -> Unit,
    private val contact: ContactEntity,
) : Function0<Unit> {
    override fun invoke() {
        onStartVoiceCall(contact.pin, contact.displayName)
    }
}
