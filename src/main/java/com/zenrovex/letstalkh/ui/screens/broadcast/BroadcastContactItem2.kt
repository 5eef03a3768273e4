package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity

/**
 * Renders a single contact row without the accented check mark, checked when
 * a selected contact has the same pin.
 */
@Composable
internal fun LazyItemScope.BroadcastContactItem2(
    items: List<ContactEntity>,
    viewModel: NewBroadcastViewModel,
    selectedContacts: State<List<ContactEntity>>,
    index: Int
) {
    val contact = items[index]
    // Checked when any selected entry shares this pin, even if it is a different instance.
    val itemChecked = selectedContacts.value.any { it.pin == contact.pin }
    // Reused across recompositions until viewModel or contact changes, then rebuilt for the new
    // pair.
    val itemOnToggle = remember(viewModel, contact) { ToggleContactAction2(viewModel, contact) }
    BroadcastContactRow(
        contact = contact,
        checked = itemChecked,
        checkAccent = false,
        onToggle = itemOnToggle
    )
}
