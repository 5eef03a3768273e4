/*
 * Lets the user pick contacts to add to a group, showing a searchable list with the picked ones as
 * chips above it. The screen holds no selection or query state of its own: it collects the search
 * query, selection, filtered contacts, the adding flag and the last add result from
 * AddMembersViewModel, and sends search edits, chip taps, row taps and the add action back to it.
 * The check button calls addSelectedMembers, which sets isAdding and then addResult. A
 * LaunchedEffect turns that result into a toast and, on success, a return through onBack.
 * SelectableContactItem and SelectedContactChip draw the rows and chips; the two AddMember
 * wrappers fix their options for this screen.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
 * Picks contacts who are not yet in the group and adds them; once the server has them, [onBack]
 * returns to where the screen was opened from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddMembersScreen(
    onBack: () -> Unit,
    viewModel: AddMembersViewModel = hiltViewModel(),
) {
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    // The State object is kept as well as its value because the contact rows below receive the
    // State itself and can read the current selection from it.
    val selectedState = viewModel.selectedContacts.collectAsStateWithLifecycle()
    val selected by selectedState
    val contacts by viewModel.filteredContacts.collectAsStateWithLifecycle()
    val isAdding by viewModel.isAdding.collectAsStateWithLifecycle()
    val addResult by viewModel.addResult.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Whether the search field is open lives only in this composition; the view model's query is
    // not cleared when the field is hidden.
    var showSearch by remember { mutableStateOf(false) }

    // Keyed on addResult, so the block restarts each time the result changes to a different value
    // and handles each new outcome once.
    LaunchedEffect(addResult) {
        // Copying into a local lets the when smart-cast the delegated property to Success or
        // Error.
        when (val result = addResult) {
            is AddMembersResult.Success -> {
                // For example, a Success with count 3 shows "3 added to the group" and then leaves
                // the screen.
                Toast.makeText(context, "${result.count} added to the group", Toast.LENGTH_SHORT).show()
                onBack()
            }
            is AddMembersResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            // Null means no add has finished yet, so nothing is shown; an Error leaves the user on
            // the screen to retry.
            null -> Unit
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Add members", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "${selected.size} selected",
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsAddMembersScreenKt.backIcon)
                },
                actions = {
                    IconButton(onClick = { showSearch = !showSearch }, content = ComposableSingletonsAddMembersScreenKt.searchIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LetsTalkhPrimary),
            )
        },
        floatingActionButton = {
            if (selected.isNotEmpty()) {
                // The button exists only while at least one contact is selected, so an empty
                // selection cannot be submitted from here.
                FloatingActionButton(
                    onClick = { viewModel.addSelectedMembers() },
                    containerColor = LetsTalkhPrimary,
                    contentColor = Color.White,
                ) {
                    // While isAdding, a small spinner replaces the check mark inside the same
                    // button.
                    if (isAdding) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Check, contentDescription = "Add to group")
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
            // The search field is the first list item, so it scrolls away with the contacts
            // instead of staying pinned.
            if (showSearch) {
                item {
                    // The change handler is remembered per view model, so the same callback is
                    // reused across recompositions instead of being rebuilt on each keystroke.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = remember(viewModel) { AddMembersSearchReference(viewModel) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                        placeholder = ComposableSingletonsAddMembersScreenKt.searchContactsPlaceholder,
                        leadingIcon = ComposableSingletonsAddMembersScreenKt.searchLeadingIcon,
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // Clearing goes through the view model, which also drives the
                                // filtered list; the clear button only shows while the query is
                                // not empty.
                                IconButton(onClick = { viewModel.setSearchQuery("") }, content = ComposableSingletonsAddMembersScreenKt.clearSearchIcon)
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
            // The chip strip and its divider are a single item that exists only while something is
            // selected.
            if (selected.isNotEmpty()) {
                item {
                    // The selection is copied to a list so each chip can be reached by index;
                    // chips and keys use this same snapshot.
                    val chips = selected.toList()
                    val chip = AddMembersSelectedChipContent(chips, viewModel)
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys are contact PINs, so a chip keeps its identity when another one is
                        // removed; two selected contacts with the same PIN would be a duplicate
                        // key, which a lazy list rejects.
                        items(chips.size, key = { chips[it].pin }) { index -> chip.Content(this, index) }
                    }
                    // The divider sits in the same item as the chips, so it disappears with them.
                    HorizontalDivider(thickness = 0.5.dp, color = AppColors.border)
                }
            }
            item(content = ComposableSingletonsAddMembersScreenKt.contactsOnLetsTalkhHeader)
            // A blank query (including one made only of spaces) gives the all-in-the-group
            // message; any other query gives "No contacts found".
            if (contacts.isEmpty()) {
                item {
                    Text(
                        text = if (searchQuery.isBlank()) "All your contacts are already in this group" else "No contacts found",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        color = AppColors.muted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                val row = AddMembersContactContent(contacts, viewModel, selectedState)
                // Each row is keyed by its contact's PIN, so rows keep their identity as the
                // filter changes; PINs must be unique within the filtered list.
                items(contacts.size, key = { "ct_${contacts[it].pin}" }) { index -> row.Content(this, index) }
            }
        }
    }
}

/** A contact that can be added: its row, checked while selected. */
@Composable
internal fun AddMemberContactItem(contact: ContactEntity, selected: Boolean, onClick: () -> Unit) {
    // showPhone is fixed to true here, and the line it enables shows the contact's PIN.
    SelectableContactItem(contact = contact, isSelected = selected, showPhone = true, onClick = onClick)
}

/** A picked contact at the top of the list; tapping it drops it from the selection. */
@Composable
internal fun AddMemberSelectedChip(contact: ContactEntity, onRemove: () -> Unit) {
    // Tapping anywhere on the chip, not just its badge, calls onRemove.
    SelectedContactChip(contact = contact, onClick = onRemove)
}

/**
 * One contact in a selection list: avatar (covered by a check while selected), name and, when
 * [showPhone], the contact's PIN.
 */
@Composable
internal fun SelectableContactItem(
    contact: ContactEntity,
    isSelected: Boolean,
    showPhone: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap area covers the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            ContactAvatarPrimary(
                profilePicUrl = contact.profilePicUrl,
                displayName = contact.displayName,
                initials = contact.initials,
                size = 48.dp,
            )
            // The overlay is drawn after the avatar in the same Box, at the same 48 dp size and
            // clipped to a circle, so it exactly covers the avatar with a tinted check.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(LetsTalkhPrimary.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Check, contentDescription = "Selected", modifier = Modifier.size(24.dp), tint = Color.White)
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the remaining width, so a long name is cut to one line
        // with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = contact.displayName,
                color = AppColors.text,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Without showPhone, only the name is shown and the row is shorter.
            if (showPhone) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = contact.pin,
                    color = AppColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A selected contact as a small avatar with its first name and a remove badge. */
@Composable
internal fun SelectedContactChip(contact: ContactEntity, onClick: () -> Unit) {
    // The fixed 60 dp width keeps chips evenly spaced in the row; longer first names are
    // ellipsized.
    Column(
        modifier = Modifier
            .width(60.dp)
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            ContactAvatarPrimary(
                profilePicUrl = contact.profilePicUrl,
                displayName = contact.displayName,
                initials = contact.initials,
                size = 48.dp,
            )
            // The badge is aligned to the avatar's top-end corner inside the same Box, so it
            // overlaps the picture.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(AppColors.muted),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(12.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.height(4.dp))
        // Only the text before the first space is shown: "Ana Maria Lopez" becomes "Ana", a name
        // without spaces stays whole, and an empty name or one starting with a space shows an
        // empty label.
        Text(
            text = contact.displayName.split(" ").first(),
            color = AppColors.text,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
