/*
 * Wraps a contact flow so that each collector receives display names, one per contact emission,
 * computed against the given view model.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.contacts.ContactEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DisplayNameFlow(
    private val source: Flow<ContactEntity?>,
    private val viewModel: ChatViewModel
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DisplayNameCollector(collector, viewModel))
    }
}
