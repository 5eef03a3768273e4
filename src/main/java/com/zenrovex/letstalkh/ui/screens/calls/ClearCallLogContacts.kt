/*
 * A selection screen for clearing call history contact by contact. The search text, favourites and
 * history contacts come from CallsViewModel as flows. The other contacts are filtered here: any
 * pin that is a favourite is dropped, and with a query set, so is any contact whose name and pin
 * both miss it. The chosen peer ids live in one screen-local list shared by both sections' rows,
 * the title count and the delete action. ContactSelectionRow lays out one contact with avatar,
 * name, optional subtitle and check box.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * Picks the contacts whose call history is cleared: favourites first, then the other contacts and groups.
 * Deleting clears the selected contacts' calls and goes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClearCallLogContactsScreen(
    onBack: () -> Unit,
    viewModel: CallsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    val favourites by viewModel.favouriteContacts.collectAsStateWithLifecycle()
    // History contacts start as an empty list until the flow's first value arrives.
    val contacts by viewModel.historyContacts.collectAsStateWithLifecycle(initialValue = emptyList())
    // Plain remember keeps the selection only while the screen stays composed, so each visit
    // starts empty.
    val selectedPeerIds = remember { mutableStateListOf<String>() }
    var searching by remember { mutableStateOf(false) }
    // The query filters only this list; favourites are always listed whole. For example, "ann"
    // keeps a contact named "Joanna" or one whose pin contains "ANN". A blank query keeps every
    // contact that is not a favourite.
    val others = contacts.filter { contact ->
        favourites.none { it.pin == contact.pin } &&
            (query.isBlank() || contact.displayName.contains(query, ignoreCase = true) || contact.pin.contains(query, ignoreCase = true))
    }
    // Both row builders get the same selection list that the title count and the delete action
    // read.
    val favouriteRows = ContactItemItemContent(favourites, selectedPeerIds)
    val contactRows = ContactItemItemContentWithHint(others, selectedPeerIds)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searching) {
                        // The field shows and edits the view model's query directly, so typing
                        // refilters the list when the new value is collected.
                        TextField(
                            value = query,
                            onValueChange = viewModel::setSearchQuery,
                            placeholder = `ComposableSingletons$ClearCallLogContactsScreenKt`.searchContactsPlaceholder,
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                            ),
                        )
                    } else {
                        Column {
                            Text("Clear Call log", color = Color.White, fontWeight = FontWeight.SemiBold)
                            Text("${selectedPeerIds.size} selected", color = Color.White, fontSize = 13.sp)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (searching) {
                                // Back while searching closes the search and clears the query
                                // instead of leaving the screen.
                                searching = false
                                viewModel.setSearchQuery("")
                            } else {
                                onBack()
                            }
                        },
                        content = `ComposableSingletons$ClearCallLogContactsScreenKt`.backIcon,
                    )
                },
                actions = {
                    if (!searching) {
                        // Search is offered only outside search mode. The delete action after it
                        // always shows. With nothing selected it only shows a toast; otherwise it
                        // sends a copy of the ids and calls onBack.
                        IconButton(onClick = { searching = true }, content = `ComposableSingletons$ClearCallLogContactsScreenKt`.searchIcon)
                    }
                    IconButton(
                        onClick = {
                            if (selectedPeerIds.isEmpty()) Toast.makeText(context, "Nothing selected", Toast.LENGTH_SHORT).show()
                            else { viewModel.clearCallsForSelectedPeers(selectedPeerIds.toList()); onBack() }
                        },
                        content = `ComposableSingletons$ClearCallLogContactsScreenKt`.deleteSelectedIcon,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LetsTalkhPrimary),
            )
        },
        containerColor = AppColors.surface,
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The favourites header and rows appear only when there are favourites. Keys carry a
            // section prefix on the pin, and because the other list excludes favourite pins, no
            // contact appears in both sections.
            if (favourites.isNotEmpty()) {
                item(content = `ComposableSingletons$ClearCallLogContactsScreenKt`.favouritesHeader)
                items(favourites.size, key = { "fav_${favourites[it].pin}" }) { index ->
                    with(favouriteRows) { invoke(index) }
                }
            }
            // This header always shows, even with no rows under it. Pin keys keep each row's state
            // with its contact as filtering changes, and a pin repeated within one list would
            // break the rule that LazyColumn keys are unique.
            item(content = `ComposableSingletons$ClearCallLogContactsScreenKt`.contactsOnLetsTalkhHeader)
            items(others.size, key = { "contact_${others[it].pin}" }) { index ->
                with(contactRows) { invoke(index) }
            }
        }
    }
}

/** A contact with its avatar, name, an optional line under it and a check box for the selection. */
@Composable
fun ContactSelectionRow(
    contact: ContactEntity,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A contact without a display name is shown by its pin, both as text and to the avatar.
    val name = contact.displayName.ifBlank { contact.pin }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is given the selection flag as well as the check box.
        ContactAvatar(
            profilePicUrl = contact.profilePicUrl,
            displayName = name,
            initials = contact.initials,
            size = 48.dp,
            backgroundColor = AppColors.soft,
            contentColor = AppColors.accent,
            isSelected = selected,
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The second line is left out when the subtitle is blank, so the name stands alone.
            if (subtitle.isNotBlank()) Text(subtitle, color = AppColors.muted, fontSize = 13.sp, maxLines = 1)
        }
        // The box ignores the value it receives and calls onClick, so tapping the box and tapping
        // the row run the same callback.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
    }
}
