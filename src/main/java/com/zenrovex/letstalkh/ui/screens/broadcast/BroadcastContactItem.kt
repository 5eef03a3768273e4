package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity

/**
 * Renders a single contact row with the accented check mark, checked when a
 * selected contact has the same pin.
 */
@Composable
internal fun LazyItemScope.BroadcastContactItem(
    items: List<ContactEntity>,
    viewModel: NewBroadcastViewModel,
    selectedContacts: State<List<ContactEntity>>,
    index: Int
) {
    val contact = items[index]
    // Matches on pin, not object equality, so another instance with the same pin still shows
    // checked.
    val itemChecked = selectedContacts.value.any { it.pin == contact.pin }
    // Keyed on viewModel and contact, so the action is rebuilt only when either changes.
    val itemOnToggle = remember(viewModel, contact) { ToggleContactAction(viewModel, contact) }
    BroadcastContactRow(
        contact = contact,
        checked = itemChecked,
        checkAccent = true,
        onToggle = itemOnToggle
    )
}
