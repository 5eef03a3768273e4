/*
 * Wraps a contact flow so each collector receives the resolved profile picture URL, or null, per
 * contact emission.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.contacts.ContactEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PicUrlFlow(
    private val source: Flow<ContactEntity?>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(PicUrlCollector(collector))
    }
}
