/*
 * Click callback that passes the received request's id to the handler, as a stable object.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity

internal class ReceivedRequestClick(
    private val onRequestClick: (Int) -> Unit,
    private val request: ContactRequestEntity,
) : () -> Unit {
    override fun invoke() = onRequestClick(request.id)
}
