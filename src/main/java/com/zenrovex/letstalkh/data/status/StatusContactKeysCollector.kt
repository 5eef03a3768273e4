/*
 * Maps each contact list to sorted userId/pin/publicKeyHex strings, so the same contacts in any
 * order emit an identical list.
 */
package com.zenrovex.letstalkh.data.status

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import kotlinx.coroutines.flow.FlowCollector

class StatusContactKeysCollector(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        collector.emit(value.map { "${it.userId}/${it.pin}/${it.publicKeyHex}" }.sorted())
    }
}
