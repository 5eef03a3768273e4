package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.contacts.ContactEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun ChatViewModel.emitContactIdentity(collector: FlowCollector<Any?>, entity: ContactEntity?) {
    // Groups and the notes chat have no contact identity to observe
    val userIdValue = if (!isGroup && activePeerId != "letsnote") {
        entity?.userId
    } else {
        null
    }
    // A null user id (group, notes chat or missing contact) is still passed on to observe.
    collector.emitAll(repository.observeContactIdentity(userIdValue))
}
