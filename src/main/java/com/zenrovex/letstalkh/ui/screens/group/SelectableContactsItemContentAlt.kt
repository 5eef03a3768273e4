/*
 * Draws a selectable contact row for a lazy list item, without the phone number. Membership in
 * selectedContacts, which depends on ContactEntity equality, decides the selected state.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity

class SelectableContactsItemContentAlt(
    private val items: List<ContactEntity>,
    private val selectedContacts: Set<ContactEntity>,
    private val onToggleContact: (ContactEntity) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contact = items[index]
        // Keying remember on onToggleContact and contact keeps one click lambda per contact,
        // rebuilt only when the callback or contact changes.
        SelectableContactItem(
            contact = contact,
            isSelected = contact in selectedContacts,
            showPhone = false,
            onClick = remember(onToggleContact, contact) { { onToggleContact(contact) } },
        )
    }
}
