/*
 * Renders one contact row in a lazy list, marking it online from the shared presence map and
 * passing the contact's userId to the click callback.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.repository.PeerPresence

@Composable
internal fun LazyItemScope.ContactsItemContent(
    items: List<ContactEntity>,
    index: Int,
    presenceMap: State<Map<String, PeerPresence>>,
    onClick: (String) -> Unit
) {
    val contact = items[index]
    // Presence may be keyed by either userId or pin, so either one reporting online is enough; a
    // missing entry counts as offline.
    val isOnline =
        presenceMap.value[contact.userId]?.online == true ||
            presenceMap.value[contact.pin]?.online == true
    val rowClick = remember(onClick, contact) { { onClick(contact.userId) } }
    ContactListItem(contact = contact, isOnline = isOnline, onClick = rowClick)
}
