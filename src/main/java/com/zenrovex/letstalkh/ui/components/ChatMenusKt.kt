/*
 * Compose dialogs and sheets for chat menus, plus the saved-text model they act on. Each entry
 * composable draws nothing unless its caller-owned state is open and holds a message or item. User
 * choices go back to the caller through callbacks; no data is changed here. The message action
 * dialog works out its options from ownership, pin flags and message age. The edit dialog switches
 * between message text and attachment captions and saves through a suspend callback. The object at
 * the end holds reusable composable lambdas for icon and button slots.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.theme.AppColors
import androidx.compose.material3.MaterialTheme
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material.icons.filled.MoreVert

/**
 * Shows a dialog for one message: a row of reaction cells, then only the actions its ownership,
 * pin state and age allow. Every action passes msg to its callback and then calls onDismiss.
 */
@Composable
fun MessageActionSheet(
    state: MessageActionSheetState,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onEdit: (MessageDto) -> Unit,
    onDelete: (MessageDto) -> Unit,
    onPin: (MessageDto) -> Unit,
    onForward: (MessageDto) -> Unit,
    onShowInfo: (MessageDto) -> Unit,
) {
    // Returning early when closed or empty means msg is non-null everywhere below.
    if (!state.isOpen || state.message == null) return
    val msg = state.message
    // A message counts as the user's own only when its senderId equals currentUserId exactly.
    val isOwn = msg.senderId == state.currentUserId

    // The current time is read only when this block runs, on first display or when a key changes.
    // The age limits are not checked again while the dialog stays open with the same keys.
    val availableOpts = remember(state.isPinned, state.hasPinnedBurst, isOwn, msg) {
        // Own messages can be deleted while unread, or for 3 * 60 * 1000 = 180,000 ms after
        // sending. For example, a read message sent 2 minutes ago (120,000 ms) qualifies, but one
        // sent 4 minutes ago does not.
        val isDeletable = isOwn && (msg.readAt == null ||
            (System.currentTimeMillis() - msg.timestamp) < 3 * 60 * 1000)
        // Pin is hidden if the message is pinned or hasPinnedBurst is set, and Delete also needs a
        // non-blank id. Edit needs an own "text" message younger than 900,000 ms, so a
        // 10-minute-old one (600,000 ms) can still be edited.
        MessageMenuOptions(
            canPin = !state.isPinned && !state.hasPinnedBurst,
            canDelete = msg.id.isNotBlank() && isDeletable,
            canEdit = msg.kind == "text" && isOwn &&
                (System.currentTimeMillis() - msg.timestamp) < 15 * 60 * 1000,
        )
    }

    // confirmButton is left empty because every action lives inside the text slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Text(
                text = buildString {
                    // The parts join in order, so an own, pinned, edited message shows "Message
                    // (yours), pinned, edited".
                    append("Message")
                    if (isOwn) append(" (yours)")
                    if (state.isPinned) append(", pinned")
                    if (state.editedAt != null) append(", edited")
                },
                color = AppColors.text
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reaction row
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(AppColors.soft).padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each palette key gets an equal-width square cell. The cell shows
                    // reactionEmoji(key), but onReact receives the raw key.
                    REACTION_PALETTE.forEach { key ->
                        Box(
                            modifier = Modifier.weight(1f).aspectRatio(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.Transparent)
                                .clickable { onReact(key); onDismiss() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = reactionEmoji(key), fontSize = 22.sp, textAlign = TextAlign.Center)
                        }
                    }
                }
                // Menu options
                if (availableOpts.canEdit) {
                    // Edit, Pin and Delete depend on the computed flags, while Forward and Info
                    // are always shown.
                    MenuRow("Edit", null) { onEdit(msg); onDismiss() }
                }
                if (availableOpts.canPin) {
                    MenuRow("Pin", null) { onPin(msg); onDismiss() }
                }
                MenuRow("Forward", null) { onForward(msg); onDismiss() }
                MenuRow("Info", null) { onShowInfo(msg); onDismiss() }
                if (availableOpts.canDelete) {
                    MenuRow("Delete Locally", MaterialTheme.colorScheme.error) { onDelete(msg); onDismiss() }
                }
            }
        }
    )
}

/**
 * Visibility flags for the conditional actions in MessageActionSheet, computed once per set of
 * remember keys.
 */
data class MessageMenuOptions(
    val canPin: Boolean,
    val canDelete: Boolean,
    val canEdit: Boolean,
)

/**
 * A full-width tappable option; a null color falls back to AppColors.text.
 */
@Composable
private fun MenuRow(label: String, color: Color?, onClick: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .background(AppColors.soft).clickable(onClick = onClick).padding(14.dp)) {
        Text(text = label, color = color ?: AppColors.text)
    }
}

/**
 * Edits either the message text or one attachment caption, where captions maps attachment index to
 * caption. onSave gets the selected index, or null for the message text, plus the new text.
 */
@Composable
fun EditMessageDialog(
    initialText: String,
    captions: Map<Int, String>,
    onDismiss: () -> Unit,
    onSave: suspend (attachmentIndex: Int?, text: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Selection starts at the map's first key, or null when captions is empty, which means editing
    // the message text.
    var attachmentIndex by remember { mutableStateOf(captions.keys.firstOrNull()) }
    var editValue by remember { mutableStateOf(TextFieldValue(initialText)) }
    var isSaving by remember { mutableStateOf(false) }
    var editError by remember { mutableStateOf<String?>(null) }

    // A selected attachment edits its caption; no selection edits the message text
    LaunchedEffect(attachmentIndex) {
        // This runs on first display and on every selection change, and replaces the field with
        // the stored value, dropping unsaved typing. When captions has an entry for the first key,
        // the initialText set above is replaced at once by that caption. A missing key falls back
        // to initialText.
        editValue = TextFieldValue(attachmentIndex?.let { captions[it] } ?: initialText)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Text(
                if (attachmentIndex != null) "Edit Caption" else "Edit Message",
                color = AppColors.text, fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The menu's open state is remembered inside the text slot, so it resets whenever
                // that slot leaves composition.
                var menuExpanded by remember { mutableStateOf(false) }
                // The selector appears only while an attachment is chosen. When captions is
                // non-empty, selection starts on a key and the menu offers only keys, so only
                // captions are edited then.
                if (attachmentIndex != null) {
                    Box {
                        TextButton(onClick = { menuExpanded = true }) {
                            // checkNotNull is needed because a delegated var cannot be smart-cast.
                            // Labels are 1-based, so index 0 shows "Attachment 1".
                            Text("Attachment " + (checkNotNull(attachmentIndex) + 1))
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false }
                        ) {
                            // Picking an item clears any earlier error and closes the menu. The
                            // new index then triggers the effect above to load that caption.
                            for (index in captions.keys) {
                                DropdownMenuItem(
                                    text = { Text("Attachment " + (index + 1)) },
                                    onClick = {
                                        attachmentIndex = index
                                        editError = null
                                        menuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The field is locked while a save is running, and grows from 4 to 7 visible
                    // lines.
                    BasicTextField(
                        value = editValue,
                        onValueChange = { editValue = it },
                        modifier = Modifier.weight(1f).focusRequester(focus).semantics {
                            contentDescription = if (attachmentIndex == null) "Edit message" else "Edit caption"
                        },
                        enabled = !isSaving,
                        textStyle = messageTextStyle(14).copy(color = AppColors.text),
                        maxLines = 7,
                        minLines = 4,
                        cursorBrush = SolidColor(AppColors.accent)
                    )
                }
                editError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The save runs in the dialog's coroutine scope with the selection and text as
                    // they are at tap time. Success closes the dialog. Any Exception keeps it open
                    // with an error message. finally re-enables the controls either way.
                    Button(onClick = {
                        isSaving = true
                        scope.launch {
                            try {
                                onSave(attachmentIndex, editValue.text)
                                onDismiss()
                            } catch (e: Exception) {
                                editError = "Failed to edit. Please try again."
                            } finally {
                                isSaving = false
                            }
                        }
                    }, enabled = !isSaving) {
                        // The button disables itself and shows "Saving…" until the save finishes.
                        Text(
                            if (isSaving) "Saving\u2026" else "Edit",
                            color = Color.White,
                            style = messageTextStyle(12)
                        )
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

// Dashed rounded outline drawn over the content
fun Modifier.fadeOutline(radius: Dp = 24.dp): Modifier = drawWithContent {
    // Drawing the content first puts the dashed border on top of it.
    drawContent()
    // The light-gray 0.7 dp stroke alternates 3 dp dashes with 3 dp gaps. Its corner radius is
    // converted from dp to pixels at draw time, so it follows screen density.
    drawRoundRect(
        color = Color(0xFFBDBDBD),
        cornerRadius = CornerRadius(radius.toPx()),
        style = Stroke(
            width = 0.7.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()))
        )
    )
}

// ---- Saved Text Popover Menu -------------------------------------------------------------

@Composable
fun SavedTextPopoverMenu(state: SavedTextPopoverMenuState, onDismiss: () -> Unit, onSend: (String) -> Unit, onRename: (SavedText) -> Unit, onDelete: (SavedText) -> Unit) {
    // Nothing is drawn unless the popover is open and holds an item, so isOpen passed to
    // ComposeSheet below is always true.
    if (!state.isOpen || state.item == null) return

    ComposeSheet(isOpen = state.isOpen) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AppColors.background)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back arrow dismisses the sheet. The trailing 16 dp spacer sits opposite it
                // while the weighted title fills the space between.
                BackButton(action = onDismiss)
                Text("Saved Options", color = AppColors.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                Spacer(modifier = Modifier.size(16.dp))
            }

            Card(
                colors = CardDefaults.cardColors(containerColor = AppColors.soft),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, AppColors.border)
            ) {
                Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The preview shows the saved text, or the item's name when the text is empty,
                    // cut to two lines.
                    Text(state.item.text.ifEmpty { state.item.name }, color = AppColors.text, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 2)
                    Text("Choose how to use this saved item.", color = AppColors.muted, fontSize = 12.sp)
                }
            }

            // Send passes only the text, while Rename and Delete pass the whole item. None of
            // these rows calls onDismiss, so closing the sheet is left to the callbacks.
            PopoverActionRow("paperplane", AppColors.accent, "Send", Description = "Send this saved item") { onSend(state.item.text) }

            val item = state.item
            // Rename is offered only for named items; Delete is always offered.
            if (item.name.isNotEmpty()) {
                PopoverActionRow("pencil", AppColors.text, "Rename", Description = "Rename this saved item") { onRename(item) }
            }
            PopoverActionRow("trash", MaterialTheme.colorScheme.error, "Delete", Description = "Delete this saved item") { onDelete(item) }
        }
    }
}

/**
 * The parameter named Color hides the Color type inside this function and tints both the icon and
 * the title.
 */
@Composable
private fun PopoverActionRow(systemImage: String, Color: Color, title: String, Description: String, action: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AppColors.background)
            .clickable(onClick = action).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Maps the symbolic icon names to Android platform drawables. Any other name gets the info
        // icon.
        val resId = when (systemImage) {
            "paperplane" -> android.R.drawable.ic_menu_send
            "pencil" -> android.R.drawable.ic_menu_edit
            "trash" -> android.R.drawable.ic_menu_delete
            else -> android.R.drawable.ic_menu_info_details
        }
        val icon = painterResource(resId)
        val iconModifier = Modifier.size(18.dp)
        // The icon has no content description because the title and description text next to it
        // label the row.
        Icon(icon, null, tint = Color, modifier = iconModifier)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1)
            Text(Description, color = AppColors.muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * A saved text snippet. Every field has a default, so an empty instance can be built without
 * arguments.
 */
data class SavedText(
    val id: String = "",
    val name: String = "",
    val text: String = "",
    val tag: String = "",
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val copyId: String = ""
) {
    /**
     * Surrounding whitespace is trimmed, so "  hi " shows as "hi", and blank text shows "(Empty)".
     */
    val displaySnippet: String get() = text.trim().ifEmpty { "(Empty)" }
    /**
     * A blank or whitespace-only name shows "Untitled Saved Text"; otherwise the trimmed name is
     * used.
     */
    val displayName: String get() = if (name.trim().isEmpty()) "Untitled Saved Text" else name.trim()
    /**
     * An item counts as a copy only when copyId has non-whitespace characters.
     */
    val isCopy: Boolean get() = copyId.trim().isNotEmpty()
}

/**
 * Shared composable lambdas for slots. The RowScope ones fit the content slot of Button and
 * TextButton.
 */
object ChatMenusKt {
    /**
     * Same MoreVert glyph as MoreIcon, but fixed at 22 dp and labelled "Options" for
     * accessibility.
     */
    val OptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Options",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    val MoreText: @Composable () -> Unit = { Text("More", style = messageTextStyle(14)) }

    /**
     * No content description, so screen readers skip this arrow.
     */
    val ArrowRightIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowRight, null) }

    val MoreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "More", tint = Color.White) }

    val DownloadText: @Composable () -> Unit = { Text("Download", style = messageTextStyle(12)) }

    val CancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White, style = messageTextStyle(12)) }

    val MessageDetailsTitle: @Composable () -> Unit = { Text(text = "Message details") }

    val DoneTextButton: @Composable RowScope.() -> Unit = { Text("Done") }

    val ChooseImageButton: @Composable RowScope.() -> Unit = { Text("Choose image") }

    val DefaultWallpaperButton: @Composable RowScope.() -> Unit = { Text("Use default wallpaper") }
}
