/*
 * Builds the contact picker for a new broadcast list and the row each contact is drawn with.
 * NewBroadcastScreen reads everything from NewBroadcastViewModel flows (query, selection, filtered
 * and full contact lists, creation progress and created id) and sends taps back as view-model
 * calls, so its only local state is whether the search field is open. The list is one LazyColumn:
 * an optional search field, a strip of chips for the picked contacts, a one-entry favourites
 * section while no query is typed, then the filtered contacts. The check button starts creation,
 * and the screen leaves once the view model publishes an id.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * The composable slots below are top-level vals, so each is one lambda instance shared by every
 * recomposition instead of a new lambda built inside the screen on each pass.
 */
private val newBroadcastBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}

private val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, "Search", tint = Color.White)
}

private val searchContactsPlaceholderText: @Composable () -> Unit = { Text("Search contacts...") }

/**
 * Used as the field's leading icon; its null content description marks it as decorative.
 */
private val searchContactsPlaceholderIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null, tint = AppColors.muted)
}

private val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Clear")
}

/**
 * Both section headers take LazyItemScope as receiver so they can be passed straight to
 * item(content = ...).
 */
private val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Favourites",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = AppColors.muted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

private val contactsOnLetsTalkhHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Contacts on LetsTalkh",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = AppColors.muted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Picks the contacts of a new broadcast list: a message sent to the list reaches each of them as
 * a 1:1 message. Once the list is stored, [onBroadcastCreated] gets its id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewBroadcastScreen(
    onBack: () -> Unit,
    onBroadcastCreated: (String) -> Unit,
    viewModel: NewBroadcastViewModel = hiltViewModel(),
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED and the last value is kept for drawing.
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val selectedSet by viewModel.selectedContacts.collectAsStateWithLifecycle()
    val contacts by viewModel.filteredContacts.collectAsStateWithLifecycle()
    // allContacts is the unfiltered list: it drives the total in the subtitle and the favourite,
    // while contacts is the filtered list shown in the main section.
    val allContacts by viewModel.allContacts.collectAsStateWithLifecycle()
    val createdId by viewModel.createdBroadcastId.collectAsStateWithLifecycle()
    val isCreating by viewModel.isCreating.collectAsStateWithLifecycle()
    // Turns the selected set into an indexed list for the chip row, and recomputes when the
    // collected selection changes because the lambda reads that state.
    val selected = remember { derivedStateOf { selectedSet.toList() } }
    // Kept only in this composition, and toggling it never touches searchQuery, so hiding the
    // field leaves a typed query filtering the list and the favourites section hidden.
    var showSearch by remember { mutableStateOf(false) }

    // Restarts whenever createdId changes and does nothing while it is null; resetCreatedId is
    // called before the id is handed to onBroadcastCreated.
    LaunchedEffect(createdId) {
        createdId?.let {
            viewModel.resetCreatedId()
            onBroadcastCreated(it)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("New broadcast", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // Counts against the full list, not the filtered one: with 2 picked out of
                        // 5 contacts it reads "2 of 5 selected" even while a search shows only 1
                        // row.
                        Text(
                            "${selectedSet.size} of ${allContacts.size} selected",
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = newBroadcastBackIcon) },
                actions = { IconButton(onClick = { showSearch = !showSearch }, content = searchIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LetsTalkhPrimary),
            )
        },
        floatingActionButton = {
            if (selectedSet.isNotEmpty()) {
                // Shown only while at least one contact is picked, so clearing the whole selection
                // removes the button.
                FloatingActionButton(
                    onClick = { viewModel.createBroadcast() },
                    containerColor = LetsTalkhPrimary,
                    contentColor = Color.White,
                ) {
                    // While isCreating is true the check icon is replaced by a 24 dp spinner, so
                    // the button keeps its size.
                    if (isCreating) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Filled.Check, contentDescription = "Create broadcast")
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface),
        ) {
            if (showSearch) {
                item {
                    // The value-change callback is remembered per view model, so the field gets
                    // the same instance across recompositions, and each edit goes to the view
                    // model rather than to local state.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = remember(viewModel) { SearchQueryCallback(viewModel) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                        placeholder = searchContactsPlaceholderText,
                        leadingIcon = searchContactsPlaceholderIcon,
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // The clear button appears only while the query is non-empty and
                                // resets it to the empty string through the view model.
                                IconButton(onClick = { viewModel.setSearchQuery("") }, content = clearSearchIcon)
                            }
                        },
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = AppColors.accent,
                            unfocusedBorderColor = AppColors.border,
                        ),
                    )
                }
            }
            if (selectedSet.isNotEmpty()) {
                item {
                    // Reads the derived list inside the item, so the chips follow the selection;
                    // keying them by pin lets the row keep each chip's identity when others are
                    // removed.
                    val chips = selected.value
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(chips.size, key = { chips[it].pin }) { index -> SelectedContactChipItem(chips, viewModel, index) }
                    }
                    // The divider sits in the same item as the chip row, so it appears and
                    // disappears with it.
                    HorizontalDivider(thickness = 0.5.dp, color = AppColors.border)
                }
            }
            // The first contact stands as the favourite while no search is typed, as on the new
            // group screen.
            val favourites = allContacts.take(1)
            // take(1) yields at most one contact and an empty list when there are none, so the
            // header is skipped for an empty contact list and also whenever a non-blank query is
            // set.
            if (favourites.isNotEmpty() && searchQuery.isBlank()) {
                item(content = favouritesHeader)
                // The prefixes keep keys unique across sections: a contact with pin P can be both
                // the favourite and a listed contact, giving "fav_P" and "ct_P"; duplicate keys in
                // one LazyColumn are not allowed.
                items(favourites.size, key = { "fav_${favourites[it].pin}" }) { index ->
                    BroadcastContactItem(favourites, viewModel, selected, index)
                }
            }
            item(content = contactsOnLetsTalkhHeader)
            // The section header stays even when the filtered list is empty; a blank query means
            // there are no contacts at all, otherwise the search matched none.
            if (contacts.isEmpty()) {
                item {
                    Text(
                        text = if (searchQuery.isBlank()) "No contacts yet" else "No contacts found",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        color = AppColors.muted,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                items(contacts.size, key = { "ct_${contacts[it].pin}" }) { index ->
                    BroadcastContactItem2(contacts, viewModel, selected, index)
                }
            }
        }
    }
}

/** One contact with its check box; [checkAccent] draws the check in the accent colour. */
@Composable
internal fun BroadcastContactRow(
    contact: ContactEntity,
    checked: Boolean,
    checkAccent: Boolean,
    onToggle: () -> Unit,
) {
    // The whole row is the click target, and padding comes after clickable so the ripple covers
    // the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatarPrimary(
            profilePicUrl = contact.profilePicUrl,
            displayName = contact.displayName,
            initials = contact.initials,
            size = 48.dp,
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the avatar and spacer, pushing the
        // check box to the end.
        Column(Modifier.weight(1f)) {
            // Falls back to the pin when the display name is blank, and ellipsizes long names onto
            // one line so the check box is never pushed off.
            Text(
                contact.displayName.ifBlank { contact.pin },
                color = AppColors.text,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(contact.pin, color = AppColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        // A null onCheckedChange makes the box display-only, so taps land on the row's onToggle
        // and a toggle cannot fire twice; only the checked colour differs between accent and
        // primary.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = if (checkAccent) CheckboxDefaults.colors(checkedColor = AppColors.accent) else CheckboxDefaults.colors(checkedColor = LetsTalkhPrimary),
        )
    }
}

