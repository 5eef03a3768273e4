/*
 * Renders one selectable contact row, reading the contact at the given index and keeping the
 * chosen pins in a shared set state. The whole row is the click target: tapping it adds or removes
 * the contact's pin, and the checkbox only reflects that set.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.data.contacts.ContactEntity

@Composable
fun ContactItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<ContactEntity>,
    viewModel: CommunityViewModel,
    selected: MutableState<Set<String>>,
) {
    val contact = items[index]
    // Each tap assigns a new set instead of mutating the old one, so state readers see the change.
    // For example, tapping pin A when the set is {A, B} leaves {B}, and tapping again gives {A,
    // B}.
    val toggle = remember(selected, contact) {
        {
            if (contact.pin in selected.value) selected.value = selected.value - contact.pin
            else selected.value = selected.value + contact.pin
        }
    }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !viewModel.busy, onClick = toggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's clickable handles toggling the selection.
        Checkbox(
            checked = contact.pin in selected.value,
            onCheckedChange = null,
        )
        // A blank display name falls back to the pin.
        Text(contact.displayName.ifBlank { contact.pin }, modifier = androidx.compose.ui.Modifier.padding(8.dp))
    }
}
