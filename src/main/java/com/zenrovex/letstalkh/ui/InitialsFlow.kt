/*
 * Turns a flow of nullable contacts into their initials by collecting the source through an
 * InitialsCollector on every collect call.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class InitialsFlow(private val source: Flow<ContactEntity?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(InitialsCollector(collector))
    }
}
