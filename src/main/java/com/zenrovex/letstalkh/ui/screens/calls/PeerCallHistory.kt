/*
 * Groups one peer's call records with its contact entry, which is null when unknown.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallEntity

data class PeerCallHistory(
    val peerId: String,
    val contact: ContactEntity?,
    val calls: List<CallEntity>
)
