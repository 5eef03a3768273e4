/*
 * Passes each contact's initials downstream, or an empty string when the contact or its initials
 * is null.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import kotlinx.coroutines.flow.FlowCollector

class InitialsCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(((value as ContactEntity?)?.initials) ?: "")
    }
}
