/*
 * Draws the same selection row as the plain picker, but takes its subtitle from the contact's
 * name. A tap removes both ids or adds only the pin.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrovex.letstalkh.data.contacts.ContactEntity

class ContactItemItemContentWithHint(private val items: List<ContactEntity>, private val selectedPeerIds: SnapshotStateList<String>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val contact = items[index]
        val isSelected: Boolean = contact.pin in selectedPeerIds || contact.userId in selectedPeerIds
        // Case-sensitive match: only names containing "Jane" get the greeting, and every other
        // contact gets an empty subtitle.
        val message = if (contact.displayName.contains("Jane")) "Hi! I'm on LetsTalkh - Let's chat" else ""
        val onToggle: () -> Unit = remember(isSelected, contact) {
            {
                // Clear both identifier types for this contact
                if (isSelected) {
                    selectedPeerIds.remove(contact.pin)
                    selectedPeerIds.remove(contact.userId)
                } else {
                    // Runs only when neither id is present, so this path never adds a duplicate
                    // pin.
                    selectedPeerIds.add(contact.pin)
                }
            }
        }
        ContactSelectionRow(contact = contact, subtitle = message, selected = isSelected, onClick = onToggle)
    }
}
