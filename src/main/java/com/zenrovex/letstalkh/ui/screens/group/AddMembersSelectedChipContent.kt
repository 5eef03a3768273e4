/*
 * Renders one selected-contact chip by index, passing a remove action that calls removeContact on
 * the view model for that contact.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class AddMembersSelectedChipContent(
    private val items: List<ContactEntity>,
    private val viewModel: AddMembersViewModel,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        rawIndex: Int,
    ) {
        val index = rawIndex
        val contact = items[index]
        // Keyed on view model and contact so the same callback survives recomposition.
        val remove =
            remember(viewModel, contact) {
                { viewModel.removeContact(contact) }
            }
        AddMemberSelectedChip(contact, remove)
    }
}
