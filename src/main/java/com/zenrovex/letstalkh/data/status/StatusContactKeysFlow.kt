/*
 * Presents a contact-list flow as a flow of key strings, collecting the source once per collection
 * and mapping every emission through StatusContactKeysCollector.
 */
package com.zenrovex.letstalkh.data.status

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatusContactKeysFlow(
    private val source: Flow<List<ContactEntity>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(StatusContactKeysCollector(collector))
    }
}
