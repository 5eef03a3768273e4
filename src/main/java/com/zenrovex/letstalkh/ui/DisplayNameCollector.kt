/*
 * Maps each contact emission to a chat title, falling back from the display name to a shortened
 * PIN, then to the peer id.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.contacts.ContactEntity

import kotlinx.coroutines.flow.FlowCollector

internal class DisplayNameCollector(
    private val collector: FlowCollector<String>,
    private val viewModel: ChatViewModel
) : FlowCollector<ContactEntity?> {
    override suspend fun emit(value: ContactEntity?) {
        val name = value?.displayName?.takeIf { it.isNotBlank() }
        // Outside groups, a dashed name over 25 characters counts as an id and is replaced too.
        val displayName = if (name.isNullOrBlank() || (!viewModel.isGroup && name.contains("-") && name.length > 25)) {
            val pin = value?.pin
            if (!pin.isNullOrBlank()) {
                "User ${pin.takeLast(4)}"
            } else {
                val id = viewModel.activePeerId
                // Long dashed ids shorten to "User" plus their last four characters.
                if (id.contains("-") && id.length > 25) {
                    "User ${id.takeLast(4)}"
                } else {
                    id
                }
            }
        } else {
            name
        }
        collector.emit(displayName)
    }
}
