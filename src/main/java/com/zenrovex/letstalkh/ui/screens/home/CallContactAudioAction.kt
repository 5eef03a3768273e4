/*
 * Binds one contact to the call callback as a no-argument action.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class CallContactAudioAction(
    private val onCall: (ContactEntity, Boolean) -> Unit,
    private val contact: ContactEntity,
) : Function0<Unit> {
    override fun invoke() {
        // Passes false where CallContactVideoAction passes true.
        onCall(contact, false)
    }
}
