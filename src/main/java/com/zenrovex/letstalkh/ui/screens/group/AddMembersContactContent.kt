/*
 * Renders one contact row of the add-members list by index, marking it selected when it is in the
 * current selection and wiring a tap to toggle it in the view model.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class AddMembersContactContent(
    private val items: List<ContactEntity>,
    private val viewModel: AddMembersViewModel,
    private val selectedContacts: State<Collection<ContactEntity>>,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        rawIndex: Int,
    ) {
        val index = rawIndex
        val contact = items[index]
        val selected = contact in selectedContacts.value
        // Remembered per view model and contact, so recomposition reuses the same lambda.
        val toggle =
            remember(viewModel, contact) {
                { viewModel.toggleContact(contact) }
            }
        AddMemberContactItem(contact, selected, toggle)
    }
}
