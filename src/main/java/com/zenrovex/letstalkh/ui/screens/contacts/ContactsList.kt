/*
 * Builds the contacts screen in Jetpack Compose. ContactsListScreen collects the contact list and
 * the presence map from its view model, filters the list by the search query, and lays out a top
 * bar, a lazy list of swipeable rows and an invitation section. Search mode, the query, the menu,
 * the add sheet and the pending delete are all local state of that composable, and each toggles
 * one piece of UI. A swipe only marks a contact; the view model deletes it when the dialog is
 * confirmed. ContactListItem draws one contact row, and TopBarSearchField draws the search field
 * that replaces the bar's title.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors

import kotlinx.coroutines.launch

/**
 * The contacts on LetsTalkh, with search by name or PIN. Tapping a contact opens its chat
 * ([onOpenChat] gets the contact's user id); swiping a contact to the start asks, then deletes it.
 * "Add contact" in the menu opens [AddContactBottomSheet], whose ways lead to [onAddByQr],
 * [onAddByPin] and, when given, [onAddByNfc]. Below the list the user's invitation link can be
 * copied or shared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsListScreen(
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onAddByQr: () -> Unit,
    onAddByPin: () -> Unit,
    onAddByNfc: (() -> Unit)? = null,
    viewModel: ContactsViewModel = hiltViewModel(),
) {
    // The context is needed for SecurePreferences, the clipboard service and starting the share
    // chooser.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    // This stays a State object rather than being unwrapped with by. The same object goes to every
    // row, so only code that reads its value recomposes when presence changes, not the whole
    // screen.
    val presenceMap = viewModel.presenceMap.collectAsStateWithLifecycle()
    // Keyed on context so a new context builds new prefs. It takes the application context, so the
    // prefs object does not hold on to the activity.
    val prefs = remember(context) { SecurePreferences(context.applicationContext) }
    // No link until the account has its PIN.
    val invitationLink = remember(prefs) { runCatching { ContactQr.invitationLink(prefs.pin.orEmpty()) }.getOrNull() }
    // Search mode, query and the add sheet use rememberSaveable and survive recreation such as
    // rotation. The menu and the pending delete use plain remember, so after recreation the menu
    // is closed and the delete dialog is gone.
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var addingContact by rememberSaveable { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<ContactEntity?>(null) }

    // Trimming means a query of " ann " matches like "ann", and a query of only spaces counts as
    // empty and shows every contact.
    val trimmedQuery = query.trim()
    // The filter is recomputed only when the contact list or the trimmed query changes, not on
    // every recomposition.
    val shownContacts = remember(contacts, trimmedQuery) {
        if (trimmedQuery.isEmpty()) contacts else contacts.filter {
            // Both fields are matched case-insensitively as substrings. For example, the query
            // "12" keeps a contact named "Room 12" and also one whose pin is "A123".
            it.displayName.contains(trimmedQuery, ignoreCase = true) || it.pin.contains(trimmedQuery, ignoreCase = true)
        }
    }
    // Leaving search mode also clears the query, so the full list comes back. The back handler and
    // the clear icon both use this one lambda, so they behave the same.
    val closeSearch = {
        searching = false
        query = ""
    }

    // Back is caught only while searching, where it closes the search. Otherwise this handler is
    // disabled and back is handled elsewhere.
    BackHandler(enabled = searching, onBack = closeSearch)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searching) {
                        // Each keystroke writes query directly, which changes trimmedQuery and
                        // reruns the filter above.
                        TopBarSearchField(query, { query = it }, `ComposableSingletons$ContactsListScreenKt`.nameOrPinPlaceholder)
                    } else {
                        // Shown whenever search mode is off.
                        Text("Contacts", fontFamily = ChatFlowFont, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = `ComposableSingletons$ContactsListScreenKt`.backIcon,
                    )
                },
                actions = {
                    if (searching) {
                        // While searching, this icon takes the place of the search icon and runs
                        // closeSearch.
                        IconButton(
                            onClick = closeSearch,
                            content = `ComposableSingletons$ContactsListScreenKt`.clearSearchIcon,
                        )
                    } else {
                        // Entering search mode only switches the title to the field; the query
                        // keeps whatever value it had, which is empty after closeSearch.
                        IconButton(
                            onClick = { searching = true },
                            content = `ComposableSingletons$ContactsListScreenKt`.searchIcon,
                        )
                    }
                    Box {
                        // The Box anchors the dropdown to this icon, so the menu opens beneath it.
                        IconButton(
                            onClick = { menuOpen = true },
                            content = `ComposableSingletons$ContactsListScreenKt`.menuIcon,
                        )
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = AppColors.surface,
                        ) {
                            // The menu is closed before the sheet opens, so the two are never
                            // shown together.
                            DropdownMenuItem(
                                text = { Text("Add contact", color = AppColors.text) },
                                onClick = {
                                    menuOpen = false
                                    addingContact = true
                                },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ChatFlowPrimary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface),
        ) {
            // The header and the invite item get fixed string keys, so they keep their identity as
            // the contact rows around them change.
            item(key = "contacts_header", content = `ComposableSingletons$ContactsListScreenKt`.contactsOnLetsTalkhHeader)
            // Each row's key comes from the contact's pin. Compose requires lazy-list keys to be
            // unique, so the pins in shownContacts are relied on to differ.
            items(
                count = shownContacts.size,
                key = ContactsItemKey({ (it as ContactEntity).pin }, shownContacts),
                contentType = ContactsItemContentType(ContactsDefaultContentType, shownContacts),
            ) { index ->
                val swipeState = rememberSwipeToDismissBoxState()
                // The swipe only asks; the row springs back and the dialog below deletes.
                SwipeToDismissBox(
                    state = swipeState,
                    backgroundContent = { DeleteContactBackground() },
                    enableDismissFromStartToEnd = false,
                    onDismiss = { value ->
                        if (value == SwipeToDismissBoxValue.EndToStart) pendingDelete = shownContacts[index]
                        scope.launch { swipeState.reset() }
                    },
                ) {
                    // The row reads its contact from shownContacts by index. This is the same
                    // filtered list that onDismiss uses to pick the contact to delete.
                    ContactsItemContent(shownContacts, index, presenceMap, onOpenChat)
                }
            }
            // If there is no link, the whole invitation section is left out of the list.
            if (invitationLink != null) {
                item(key = "contacts_invite") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // getSystemService can return null, and the safe call then skips the copy
                        // without error. "Invitation link" is the clip's label, not its text.
                        OutlinedButton(
                            onClick = {
                                context.getSystemService(ClipboardManager::class.java)
                                    ?.setPrimaryClip(ClipData.newPlainText("Invitation link", invitationLink))
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(24.dp),
                            border = BorderStroke(1.dp, AppColors.accent),
                            content = `ComposableSingletons$ContactsListScreenKt`.copyInvitationLinkButtonContent,
                        )
                        // A plain-text ACTION_SEND intent is wrapped in a chooser with no title.
                        // runCatching swallows a failure to start it, so the tap then does
                        // nothing.
                        Button(
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, invitationLink)
                                runCatching { context.startActivity(Intent.createChooser(send, null)) }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary),
                            content = `ComposableSingletons$ContactsListScreenKt`.shareInviteButtonContent,
                        )
                    }
                }
            }
        }
    }

    // The sheet stays composed as long as addingContact is true. Dismissing it, or picking a way
    // to add, sets the flag back to false.
    if (addingContact) {
        // Each way clears addingContact before calling the caller's callback, so the sheet is
        // closed when the caller navigates away.
        AddContactBottomSheet(
            onDismissRequest = { addingContact = false },
            onAddByQr = {
                addingContact = false
                onAddByQr()
            },
            onAddByPin = {
                addingContact = false
                onAddByPin()
            },
            onAddByNfc = onAddByNfc?.let { addByNfc ->
                {
                    // A wrapper is built only when onAddByNfc was given. Otherwise null is passed
                    // on to the sheet unchanged.
                    addingContact = false
                    addByNfc()
                }
            },
        )
    }

    // The dialog is shown while pendingDelete holds a contact. Confirm, Cancel and dismissing the
    // dialog all set it back to null.
    pendingDelete?.let { contact ->
        val name = contact.displayName.ifBlank { contact.pin }
        // With a blank name, the pin is used instead. For example, a contact with no name and pin
        // "ABC123" reads "ABC123 will be removed from your contacts."
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete contact?") },
            text = { Text("$name will be removed from your contacts.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteContact(contact.pin)
                        pendingDelete = null
                    },
                ) { Text("Delete", color = AppColors.accent) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
            containerColor = AppColors.surface,
        )
    }
}

/** What a contact row uncovers while it is swiped towards delete. */
@Composable
private fun DeleteContactBackground() {
    // The icon is aligned to the end because only end-to-start swipes are enabled, and that side
    // is the one the sliding row uncovers first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatFlowPrimary)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The content description gives screen readers a label for the icon.
        Icon(Icons.Default.Delete, contentDescription = "Delete contact", tint = Color.White)
    }
}

/**
 * One contact: avatar (with the online dot), name and PIN. A blank name shows the PIN in its place.
 */
@Composable
internal fun ContactListItem(contact: ContactEntity, isOnline: Boolean, onClick: () -> Unit) {
    // The same fallback name goes to the avatar and the title, so a contact with no name still has
    // something to show in both.
    val name = contact.displayName.ifBlank { contact.pin }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Initials come from the entity itself and are passed separately from the fallback name.
        // isOnline only switches the online dot on or off.
        ContactAvatarPrimary(
            profilePicUrl = contact.profilePicUrl,
            displayName = name,
            initials = contact.initials,
            size = 48.dp,
            showOnlineIndicator = isOnline,
        )
        // This gap separates the avatar from the text column.
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column all remaining width, so a long name is cut off with an
        // ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // The name is limited to one line.
            Text(
                name,
                color = AppColors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ChatFlowFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The pin is limited to one line with the default clipping, so an overlong pin is cut
            // off without an ellipsis.
            Text(
                contact.pin,
                color = AppColors.muted,
                fontSize = 13.sp,
                fontFamily = ChatFlowFont,
                maxLines = 1,
            )
        }
    }
}

/** The search field that takes the place of a red top bar's title: white text and lines on the bar's colour. */
@Composable
internal fun TopBarSearchField(query: String, onQueryChange: (String) -> Unit, placeholder: @Composable () -> Unit) {
    // Transparent containers let the bar's colour show through. The placeholder and the unfocused
    // underline use white at 0.7 alpha, so they read dimmer than typed text. singleLine keeps
    // Enter from adding new lines.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = placeholder,
        singleLine = true,
        textStyle = TextStyle(fontFamily = ChatFlowFont, fontSize = 16.sp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedPlaceholderColor = Color.White.copy(alpha = 0.7f),
            unfocusedPlaceholderColor = Color.White.copy(alpha = 0.7f),
            cursorColor = Color.White,
            focusedIndicatorColor = Color.White,
            unfocusedIndicatorColor = Color.White.copy(alpha = 0.7f),
        ),
    )
}
