/*
 * Renders one row of a lazy contact picker by index. The contact counts as selected when either
 * its pin or its userId is in the shared selectedPeerIds list, and a tap updates that list.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactItemItemContent(private val items: List<ContactEntity>, private val selectedPeerIds: SnapshotStateList<String>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items, or the lookup throws.
        val contact = items[index]
        val isSelected: Boolean = contact.pin in selectedPeerIds || contact.userId in selectedPeerIds
        // Keyed on isSelected so the captured branch is rebuilt after each tap. With only userId
        // "u1" selected, a tap empties the list and the next tap adds the pin.
        val onToggle: () -> Unit = remember(isSelected, contact) {
            {
                // Clear both identifier types for this contact
                if (isSelected) {
                    selectedPeerIds.remove(contact.pin)
                    selectedPeerIds.remove(contact.userId)
                } else {
                    selectedPeerIds.add(contact.pin)
                }
            }
        }
        ContactSelectionRow(contact = contact, subtitle = "LetsTalkh message only", selected = isSelected, onClick = onToggle)
    }
}
