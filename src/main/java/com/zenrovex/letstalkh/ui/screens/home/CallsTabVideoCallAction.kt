/*
 * No-argument action that passes one contact's pin, then its display name, to the video-call
 * callback.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class CallsTabVideoCallAction(
    private val onStartVideoCall: (String, String) -> Unit,
    private val contact: ContactEntity,
) : Function0<Unit> {
    override fun invoke() {
        onStartVideoCall(contact.pin, contact.displayName)
    }
}
