/*
 * Draws the top bar that replaces the home header while chats are selected: a count as the title,
 * a back button, and a row of icon buttons laid over an SVG backdrop, plus an overflow popup and a
 * delete confirmation dialog. The toggle actions (pin, mute, archive, favourite, block) read the
 * current flags from SecurePreferences. They then write one shared value to every selected chat
 * through applyToSelection, which calls onBack afterwards to end the selection. The other actions
 * hand off to the caller's callbacks. The local state showMenu and showDeleteDialog decides
 * whether the popup and the dialog are composed.
 */
package com.zenrovex.letstalkh.ui.screens.home

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.DeleteChatDialog
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The caller owns the selection list and ends the selection through onBack; onDelete defaults to a
 * no-op, and onDeleteWithMedia, when given, replaces it in the delete dialog.
 */
@Composable
fun SelectedChatToolbar(
    selectedChats: List<ConversationItem>,
    preferences: SecurePreferences,
    onBack: () -> Unit,
    onHide: () -> Unit,
    onSelectAll: () -> Unit,
    onOpenContact: () -> Unit,
    onMarkUnread: () -> Unit,
    onDelete: () -> Unit = {},
    onDeleteWithMedia: ((clearMedia: Boolean) -> Unit)? = null
) {
    // Set only by the delete button and cleared by both dialog callbacks; it is held with
    // remember, so it survives recomposition but not a configuration change.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Drives FigmaSelectionMenu; every menu item clears it before running its own action, so the
    // popup closes first.
    var showMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The title is only the number of selected chats, e.g. "3", with no label.
    TopAppBar(
        title = {
            Text(
                text = "${selectedChats.size}",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                fontFamily = ChatFlowFont
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The back arrow is a raw SVG resource, so Coil decodes it with SvgDecoder rather
                // than loading it through painterResource.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(R.raw.chat_selection_back)
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = "Cancel selection",
                    modifier = Modifier.size(17.dp)
                )
            }
        },
        actions = {
            Box(
                modifier = Modifier
                    .width(212.dp)
                    .height(48.dp),
                contentAlignment = Alignment.Center
            ) {
                // A decorative backdrop with a null description, so accessibility skips it; the
                // Box centres it and the button row, and the row is drawn on top because it comes
                // later.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(R.raw.chat_selection_actions)
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.size(width = 167.682.dp, height = 16.029.dp)
                )

                // Five 40dp buttons make 200dp, which fits inside the 212dp Box. Pin, mute and
                // archive share one rule: if every selected chat already has the flag, all are
                // cleared, otherwise all are set. For example, with two chats of which one is
                // pinned, allPinned is false, so both become pinned and the toast says "Chat
                // pinned"; applyToSelection then calls onBack.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
            // Pin
            IconButton(onClick = {
                val allPinned = selectedChats.all { preferences.isChatPinned(it.peerId) }
                applyToSelection(selectedChats, onBack) { peerId -> preferences.setChatPinned(peerId, !allPinned) }
                Toast.makeText(context, if (!allPinned) "Chat pinned" else "Chat unpinned", Toast.LENGTH_SHORT).show()
            }, modifier = Modifier.size(40.dp)) {
                // rotationZ turns only the drawn icon by 180 degrees; the layout size stays 20dp.
                Icon(painterResource(R.drawable.chat_selection_pin), "Pin chat", modifier = Modifier.size(20.dp).graphicsLayer { rotationZ = 180f })
            }
            // Mute
            IconButton(onClick = {
                val allMuted = selectedChats.all { preferences.isChatMuted(it.peerId) }
                applyToSelection(selectedChats, onBack) { peerId -> preferences.setChatMuted(peerId, !allMuted) }
                Toast.makeText(context, if (!allMuted) "Notifications muted" else "Notifications unmuted", Toast.LENGTH_SHORT).show()
            }, modifier = Modifier.size(40.dp)) {
                Icon(painterResource(R.drawable.chat_selection_mute), "Mute chat", modifier = Modifier.size(20.dp))
            }
            // Delete
            IconButton(onClick = { showDeleteDialog = true }, modifier = Modifier.size(40.dp)) {
                // This only opens the confirmation dialog; the deletion runs in the dialog's
                // onConfirm further down.
                Icon(painterResource(R.drawable.chat_selection_delete), "Move to trash", modifier = Modifier.size(20.dp))
            }
            // Archive
            IconButton(onClick = {
                val allArchived = selectedChats.all { preferences.isChatArchived(it.peerId) }
                applyToSelection(selectedChats, onBack) { peerId -> preferences.setChatArchived(peerId, !allArchived) }
                Toast.makeText(context, if (!allArchived) "Chat archived" else "Chat unarchived", Toast.LENGTH_SHORT).show()
            }, modifier = Modifier.size(40.dp)) {
                Icon(painterResource(R.drawable.chat_selection_archive), "Archive chat", modifier = Modifier.size(20.dp))
            }
            // 3-dot
            Box(contentAlignment = Alignment.TopStart) {
                // The popup below is aligned against this Box, so it opens under the overflow
                // button.
                IconButton(onClick = { showMenu = true }, modifier = Modifier.size(40.dp)) {
                    Icon(painterResource(R.drawable.chat_selection_overflow), "Chat settings", modifier = Modifier.size(20.dp))
                }
                // The menu's content is composed only while showMenu is true, because
                // FigmaSelectionMenu returns early when collapsed.
                FigmaSelectionMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // singleOrNull gives null for zero or several chats, so the open item appears
                    // only when exactly one chat is selected. Its label prefers group over
                    // broadcast and otherwise reads View Contact.
                    when (selectedChats.singleOrNull()) {
                        null -> Unit
                        else -> {
                            DropdownMenuItem(
                                text = { Text(
                                    text = if (selectedChats.single().isGroup) "Open group" else if (selectedChats.single().isBroadcast) "Open broadcast" else "View Contact",
                                    fontFamily = ChatFlowFont,
                                    fontSize = 13.sp,
                                    letterSpacing = 0.sp,
                                    color = AppColors.text
                                ) },
                                onClick = { showMenu = false; onOpenContact() },
                                modifier = Modifier.height(45.dp),
                                contentPadding = PaddingValues(horizontal = 19.dp)
                            )
                        }
                    }
                    // Mark as unread, Select all and Hide only call the caller's callbacks and do
                    // not call onBack here, so the caller decides whether the selection ends.
                    DropdownMenuItem(
                        text = { SelectionMenuItemRow(R.drawable.chat_selection_menu_unread, "Mark as unread") },
                        onClick = { showMenu = false; onMarkUnread() },
                        modifier = Modifier.height(45.dp),
                        contentPadding = PaddingValues(horizontal = 19.dp)
                    )
                    DropdownMenuItem(
                        text = { SelectionMenuItemRow(R.drawable.chat_selection_menu_select_all, "Select all") },
                        onClick = { showMenu = false; onSelectAll() },
                        modifier = Modifier.height(45.dp),
                        contentPadding = PaddingValues(horizontal = 19.dp)
                    )
                    // Computed while the menu composes, so the label and the click action use the
                    // same value; with an empty selection all() returns true, and the label reads
                    // "Remove from Favourites".
                    val allFavourite = selectedChats.all { preferences.isFavourite(it.peerId) }
                    DropdownMenuItem(
                        text = { Text(
                            text = if (allFavourite) "Remove from Favourites" else "Add to Favourites",
                            fontFamily = ChatFlowFont,
                            fontSize = 13.sp,
                            letterSpacing = 0.sp,
                            color = AppColors.text
                        ) },
                        onClick = {
                            showMenu = false
                            applyToSelection(selectedChats, onBack) { peerId -> preferences.setFavourite(peerId, !allFavourite) }
                            Toast.makeText(context, if (!allFavourite) "Added to Favourites" else "Removed from Favourites", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.height(45.dp),
                        contentPadding = PaddingValues(horizontal = 19.dp)
                    )
                    // Closes the menu and passes control to onHide without touching preferences.
                    DropdownMenuItem(
                        text = { SelectionMenuItemRow(R.drawable.chat_selection_menu_hide, "Hide") },
                        onClick = { showMenu = false; onHide() },
                        modifier = Modifier.height(45.dp),
                        contentPadding = PaddingValues(horizontal = 19.dp)
                    )
                    // The same all-or-nothing toggle as the pin button: with three chats of which
                    // two are blocked, allBlocked is false, the label reads "Block", and clicking
                    // blocks all three.
                    val allBlocked = selectedChats.all { preferences.isBlocked(it.peerId) }
                    DropdownMenuItem(
                        text = { Text(
                            text = if (allBlocked) "Unblock" else "Block",
                            fontFamily = ChatFlowFont,
                            fontSize = 13.sp,
                            letterSpacing = 0.sp,
                            color = AppColors.text
                        ) },
                        onClick = {
                            showMenu = false
                            applyToSelection(selectedChats, onBack) { peerId -> preferences.setBlocked(peerId, !allBlocked) }
                            Toast.makeText(context, if (!allBlocked) "Contact blocked" else "Contact unblocked", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.height(45.dp),
                        contentPadding = PaddingValues(horizontal = 19.dp)
                    )
                    // Only the first selected chat gets a shortcut, even when several are
                    // selected, and onBack runs in every case, including an empty list or an
                    // unsupported launcher.
                    DropdownMenuItem(
                        text = { SelectionMenuItemRow(R.drawable.chat_selection_menu_shortcut, "Add shortcut") },
                        onClick = {
                            showMenu = false
                            selectedChats.firstOrNull()?.let { item ->
                                if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                                    // The shortcut ID is built from peerId, so each chat maps to
                                    // one ID; the intent opens MainActivity with ACTION_VIEW and
                                    // passes peerId in the open_chat_id extra.
                                    val shortcut = ShortcutInfoCompat.Builder(context, "chat_${item.peerId}")
                                        .setShortLabel(item.displayName)
                                        .setLongLabel(item.displayName)
                                        .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                                        .setIntent(
                                            Intent(context, MainActivity::class.java)
                                                .setAction(Intent.ACTION_VIEW)
                                                .putExtra("open_chat_id", item.peerId)
                                        )
                                        .build()
                                    // The null callback means no result is reported, so the toast
                                    // below is shown as soon as the request is made, not when the
                                    // user confirms the pin.
                                    ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
                                    Toast.makeText(context, "Shortcut added for ${item.displayName}", Toast.LENGTH_SHORT).show()
                                } else {
                                    // Reached when the launcher cannot pin shortcuts; nothing is
                                    // requested.
                                    Toast.makeText(context, "Your launcher does not support chat shortcuts", Toast.LENGTH_SHORT).show()
                                }
                            }
                            onBack()
                        },
                        modifier = Modifier.height(45.dp),
                        contentPadding = PaddingValues(horizontal = 19.dp)
                    )
                }
            }
                }
            }
        },
        expandedHeight = 76.dp,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = ChatFlowPrimary,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )

    // The dialog is composed outside the TopAppBar and only while the flag is set; selectedCount
    // lets it word its message for the number of chats.
    if (showDeleteDialog) {
        // On confirm, onDeleteWithMedia runs when it is non-null; its call returns Unit, so the
        // elvis falls through to onDelete only when it is null. onBack then ends the selection
        // after either path.
        DeleteChatDialog(
            selectedCount = selectedChats.size,
            onDismiss = { showDeleteDialog = false },
            onConfirm = { clearMedia ->
                showDeleteDialog = false
                onDeleteWithMedia?.invoke(clearMedia) ?: onDelete()
                onBack()
            }
        )
    }
}

/**
 * An icon and label row used for the menu items that only call callbacks; the toggle items use
 * plain Text because their label changes with the state.
 */
@Composable
private fun SelectionMenuItemRow(iconRes: Int, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Tinted with the text colour so it matches the label; its description is null because the
        // label next to it already names the action.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppColors.text
        )
        Text(
            text = label,
            fontFamily = ChatFlowFont,
            fontSize = 13.sp,
            color = AppColors.text
        )
    }
}

/**
 * A custom popup used in place of DropdownMenu, so its position, width, corners and border can be
 * fixed.
 */
@Composable
private fun FigmaSelectionMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // When collapsed, nothing is composed, so the Popup and its content leave the composition
    // entirely.
    if (!expanded) return
    // Needed to turn the dp offsets into whole pixels; at density 3.0, 35dp becomes 105px and -2dp
    // becomes -6px.
    val density = LocalDensity.current
    // The popup aligns to the top end of its parent, the overflow Box, then moves 2dp left and
    // 35dp down. focusable lets it take focus so that back presses and outside taps reach
    // onDismissRequest.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(
            x = with(density) { (-2).dp.roundToPx() },
            y = with(density) { 35.dp.roundToPx() }
        ),
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true)
    ) {
        // A fixed 178dp width with 15dp corners, a 4dp shadow and a 1dp border in the text colour.
        Surface(
            modifier = Modifier.width(178.dp),
            shape = RoundedCornerShape(15.dp),
            color = AppColors.surface,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, AppColors.text)
        ) {
            // The caller's items run in a Column, so they stack from the top in the order they are
            // declared.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
        }
    }
}

/**
 * Runs action for each peerId in list order, then calls onDone exactly once; with an empty list
 * only onDone runs, and if action throws, onDone is never reached.
 */
private fun applyToSelection(list: List<ConversationItem>, onDone: () -> Unit, action: (String) -> Unit) {
    list.forEach { action(it.peerId) }
    onDone()
}
