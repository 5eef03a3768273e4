/*
 * Renders the chip for the contact at a lazy-list index, and a click passes that contact to
 * onRemoveContact.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactEntity

class SelectedContactChipsContent(
    private val items: List<ContactEntity>,
    private val onRemoveContact: (ContactEntity) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contact = items[index]
        // Keying remember on onRemoveContact and contact avoids a new click lambda on each
        // recomposition while both stay equal.
        SelectedContactChip(
            contact = contact,
            onClick = remember(onRemoveContact, contact) { { onRemoveContact(contact) } },
        )
    }
}
