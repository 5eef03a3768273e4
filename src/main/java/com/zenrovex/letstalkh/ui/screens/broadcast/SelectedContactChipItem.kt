/*
 * Draws the chip for the contact at index in items, with its click bound to a removal action for
 * that contact.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.ui.screens.group.SelectedContactChip

/**
 * Renders a single selected-contact chip that removes the contact when tapped.
 */
@Composable
internal fun LazyItemScope.SelectedContactChipItem(
    items: List<ContactEntity>,
    viewModel: NewBroadcastViewModel,
    index: Int
) {
    // index must lie within items, or this throws.
    val contact = items[index]
    // Remembered per view model and contact, so recompositions reuse one action and a new one is
    // built only when either changes.
    val itemOnRemove = remember(viewModel, contact) { RemoveContactAction(viewModel, contact) }
    SelectedContactChip(
        contact = contact,
        onClick = itemOnRemove
    )
}
