/*
 * Builds the chat screen's menus and dialogs in Compose: the overflow menu, the message selection
 * menu, the caption and service edit dialogs, the message info dialog, the fade notice and the
 * chat tool dialogs. The overflow menu does not act on a tool itself. It closes itself and hands
 * the chosen ChatTool to its onAction callback. ChatToolDialog then renders that tool from
 * SecurePreferences and ChatViewModel calls. The menus and dialogs keep their open, busy and error
 * flags in MutableState objects, which small setter helpers change from click handlers. Copying
 * follows one rule: canCopyMessage, the Copy item's default and copyMessages all go through
 * copyableMessageText.
 */
@file:JvmName("ChatMenus")

package com.zenrovex.letstalkh.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlin.ranges.coerceAtLeast
import androidx.compose.material3.Text
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenrovex.letstalkh.data.MediaCaptionEdit
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.net.Uri
import androidx.compose.material3.Slider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.reportPreview
import com.zenrovex.letstalkh.ui.ChatViewModel
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.rememberUpdatedState
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.zenrovex.letstalkh.data.status.StatusProtocol
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.media.DocumentOpener

// The chat overflow menu: its icon button, its dropdown with the chat tools, and the filtering of those tools.
@Composable
fun ChatOverflowMenu(
    muted: Boolean,
    blocked: Boolean,
    group: Boolean = false,
    removedFromGroup: Boolean = false,
    repairAvailable: Boolean = false,
    onAction: (ChatTool) -> Unit
) {
    // Controls whether the dropdown popup is shown at all. Both pages of the menu live in this one
    // popup.
    val expanded = remember { mutableStateOf(false) }
    // Chooses which list the single dropdown shows: false gives the first page, true gives the
    // chat tools page. No second popup is opened.
    val chatToolsOpen = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Item height grows with the system font scale but never shrinks. A font scale of 1.3 gives 44
    // × 1.3 = 57.2dp, and a scale of 0.85 is raised to 1, which keeps 44dp.
    val itemHeight = 44.dp * density.fontScale.coerceAtLeast(1f)
    // Active only while the tools page is showing. Back then returns to the first page instead of
    // closing the whole menu.
    androidx.activity.compose.BackHandler(
        enabled = expanded.value && chatToolsOpen.value
    ) {
        chatToolsOpen.value = false
    }
    // Rebuilt on every recomposition, so the Block/Unblock and Mute/Unmute labels follow the
    // current muted and blocked arguments. List order is display order.
    val labels = if (chatToolsOpen.value) listOf(
        "Font" to ChatTool.FONT,
        "Clear Chat" to ChatTool.CLEAR,
        "Export Chat" to ChatTool.EXPORT,
        (if (blocked) "Unblock" else "Block") to ChatTool.BLOCK,
        "Create Shortcut" to ChatTool.SHORTCUT,
        "Repair chat encryption" to ChatTool.REPAIR_ENCRYPTION,
        "Report" to ChatTool.REPORT
    ) else listOf(
        "Search" to ChatTool.SEARCH, (if (group) "Group Info" else "View Profile") to ChatTool.PROFILE,
        "Shared Contents" to ChatTool.SHARED, (if (muted) "Unmute Notifications" else "Mute Notifications") to ChatTool.MUTE,
        "Fade Message" to ChatTool.FADE, "Hide Chat" to ChatTool.HIDE, "Wallpaper" to ChatTool.WALLPAPER
    )
    // The Box anchors the dropdown to the icon button's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Opening always resets to the first page, so the menu never reopens on the tools page.
        IconButton(onClick = { chatToolsOpen.value = false; expanded.value = true }, modifier = Modifier.size(36.dp)) { ChatMenusKt.OptionsIcon() }
        // Any outside dismissal clears both flags, so the next open starts from the first page.
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false; chatToolsOpen.value = false }, modifier = Modifier.width(180.dp), shape = RoundedCornerShape(10.dp), containerColor = AppColors.surface, tonalElevation = 0.dp, shadowElevation = 6.dp) {
            // Hides BLOCK in groups, hides REPAIR_ENCRYPTION unless repairAvailable, and hides
            // PROFILE and FADE once removed from the group. Future Message and Exit group are then
            // appended, only on the first page of a group the user is still in. Example:
            // group=true, removedFromGroup=false on the first page gives Search, Group Info,
            // Shared Contents, Mute, Fade Message, Hide Chat, Wallpaper, Future Message, Exit
            // group, followed by More.
            labels.filterNot { (_, tool) ->
                (group && tool == ChatTool.BLOCK) || (!repairAvailable && tool == ChatTool.REPAIR_ENCRYPTION) || (removedFromGroup && (tool == ChatTool.PROFILE || tool == ChatTool.FADE))
            }.plus(if (group && !chatToolsOpen.value && !removedFromGroup) listOf("Future Message" to ChatTool.FUTURE, "Exit group" to ChatTool.EXIT) else emptyList()).forEach { (label, tool) ->
                DropdownMenuItem(text = { chatOverflowItemText(label) }, onClick = { chatOverflowToolSelected(onAction, tool, expanded, chatToolsOpen) }, modifier = Modifier.height(itemHeight))
            }
            // More appears only on the first page. Its click flips only chatToolsOpen and leaves
            // expanded true, so the same popup recomposes with the tools list.
            if (!chatToolsOpen.value) DropdownMenuItem(text = { ChatMenusKt.MoreText() }, onClick = { openChatOverflowSubmenu(chatToolsOpen) }, modifier = Modifier.height(itemHeight), trailingIcon = { ChatMenusKt.ArrowRightIcon() })
        }
    }
}

/**
 * Wraps the selection actions in an icon button and its dropdown. The defaults derive pin and copy
 * availability from the message, so a null message makes both false. The rest of the work goes to
 * the ColumnScope overload.
 */
@Composable
fun MessageSelectionMenu(
    message: MessageEntity?,
    pinned: Boolean,
    onEdit: () -> Unit,
    onCopy: () -> Unit,
    onStar: () -> Unit,
    onPin: () -> Unit,
    onReport: () -> Unit,
    onDetails: () -> Unit,
    onDownload: () -> Unit = {},
    pinAvailable: Boolean = message?.let(MessagePrivacy::canExport) == true,
    copyAvailable: Boolean = message?.let(::canCopyMessage) == true
) {
    val expanded = remember { mutableStateOf(false) }
    // Scale the message action buttons with the font scale, never below their base size.
    val baseMessageActionButtonSize = 44.dp
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // At a font scale of 1.5 each item is 44 × 1.5 = 66dp tall.
    val messageActionButtonSize = baseMessageActionButtonSize * fontScale
    Box {
        IconButton(onClick = { expanded.value = true }) {
            // A vertical ellipsis glyph drawn as text serves as the menu icon.
            Text("︙")
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(170.dp),
            shape = RoundedCornerShape(10.dp),
            containerColor = AppColors.surface
        ) {
            // The named arguments (isPinned, isOwnerGroup and so on) resolve to the ColumnScope
            // overload below, inside the DropdownMenu's column. onDownload is passed as that
            // overload's onDeleteMessages, which its Download item calls.
            MessageSelectionMenu(
                message = message,
                isPinned = pinned,
                isOwnerGroup = pinAvailable,
                canCopy = copyAvailable,
                onEditMessage = onEdit,
                onCopyMessage = onCopy,
                onToggleStarMessage = onStar,
                onTogglePinMessage = onPin,
                onReportMessage = onReport,
                onShowMessageDetails = onDetails,
                onDeleteMessages = onDownload,
                menuItemHeight = messageActionButtonSize,
                menuExpanded = expanded
            )
        }
    }
}

/**
 * Renders one overflow menu label at size 14 through the shared messageTextStyle.
 */
@Composable
internal fun chatOverflowItemText(label: String) {
    Text(
        label,
        style = messageTextStyle(14)
    )
}

/**
 * Closes the dropdown and returns it to the first page before running the callback, so the
 * callback always sees the menu already closed.
 */
internal fun chatOverflowToolSelected(
    onSelectChatTool: (ChatTool) -> Unit,
    tool: ChatTool,
    overflowMenuOpen: MutableState<Boolean>,
    overflowSubmenuOpen: MutableState<Boolean>
) {
    setChatOverflowMenuOpen(overflowMenuOpen, false)
    setChatOverflowSubmenuOpen(overflowSubmenuOpen, false)
    onSelectChatTool(tool)
}

/**
 * Sets only the tools page flag and leaves the dropdown open, which swaps its content in place.
 */
private fun openChatOverflowSubmenu(
    overflowSubmenuOpen: MutableState<Boolean>
) {
    setChatOverflowSubmenuOpen(overflowSubmenuOpen, true)
}

private fun String.normalizeSpecialWhitespace(): String = replace(Regex("[\\u00A0\\u2000-\\u200A\\u202F\\u205F\\u3000]"), " ")

/**
 * Reads the stored "unlocked_games" setting. Any value that does not parse as an Int, including an
 * empty one, counts as 0.
 */
private fun SecurePreferences.getUnlockedGamesCount(): Int = getAppSetting("unlocked_games").toIntOrNull() ?: 0

/**
 * Plain setter, kept as a named step so click handlers read as menu actions.
 */
private fun setChatOverflowMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setChatOverflowSubmenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Emits six fixed items as label/enabled/action triples. Unavailable actions are shown disabled
 * rather than hidden. Each click closes the menu first and then runs its action, so the action
 * never runs with the popup still open.
 */
@Composable
fun ColumnScope.MessageSelectionMenu(
    message: MessageEntity?,
    onEditMessage: () -> Unit,
    canCopy: Boolean,
    onCopyMessage: () -> Unit,
    onToggleStarMessage: () -> Unit,
    isOwnerGroup: Boolean,
    isPinned: Boolean,
    onTogglePinMessage: () -> Unit,
    onReportMessage: () -> Unit,
    onShowMessageDetails: () -> Unit,
    menuItemHeight: Dp,
    onDeleteMessages: () -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // Computed once and used twice: it enables the Star item and gates the extra Download item.
    val canDownloadAttachment = message != null && MessagePrivacy.canExport(message)
    // Labels depend on the message. For a starred, pinned media message the order is Edit caption,
    // Copy caption, Unstar, Unpin, Report, Message details. Report and Message details are enabled
    // only when a message is given.
    listOf(
        Triple(
            if (message?.type == "MEDIA") "Edit caption" else "Edit",
            message != null && MessagePrivacy.canEdit(message),
            onEditMessage,
        ),
        Triple(
            if (message?.type == "MEDIA") "Copy caption" else "Copy",
            canCopy,
            onCopyMessage,
        ),
        Triple(
            if (message?.isStarred == true) "Unstar" else "Star",
            canDownloadAttachment,
            onToggleStarMessage,
        ),
        Triple(if (isPinned) "Unpin" else "Pin", isOwnerGroup, onTogglePinMessage),
        Triple("Report", message != null, onReportMessage),
        Triple("Message details", message != null, onShowMessageDetails),
    )
        .forEach { (label, enabled, action) ->
            DropdownMenuItem(
                text = {
                    Text(
                        label,
                        style = messageTextStyle(size = 12),
                    )
                },
                onClick = {
                    menuExpanded.value = false
                    action()
                },
                modifier = Modifier.height(menuItemHeight),
                enabled = enabled,
            )
        }
    // Extra item only for media messages that may be exported
    if (message?.type == "MEDIA" && canDownloadAttachment) {
        // This item has no enabled argument, so it is always clickable whenever it is shown.
        DropdownMenuItem(
            text = { Text("Download", style = messageTextStyle(size = 12)) },
            onClick = {
                menuExpanded.value = false
                onDeleteMessages()
            },
            modifier = Modifier.height(menuItemHeight),
        )
    }
}

/**
 * Lets the user edit a message's text or one of its media captions, chosen by key. Each key's text
 * is loaded into the field with the cursor at the end. Done trims the text, rejects blank input
 * and runs onEdit in a coroutine. On failure the error shows and the controls unlock. On success
 * nothing here resets busy or dismisses, so the dialog stays busy until the caller removes it.
 */
@Composable
fun EditMessageDialog(
    message: MessageEntity,
    onDismiss: () -> Unit,
    onEdit: suspend (captionKey: Int?, newContent: String) -> Unit,
) {
    // Recomputed only when the message content changes. The map's keys are what is passed back to
    // onEdit as captionKey.
    val captions = remember(message.content) {
        MediaCaptionEdit.items(message)
    }

    // Keyed by messageId, so a different message resets the selection to the map's first key. An
    // empty map gives null.
    var selectedKey by remember(message.messageId) {
        mutableStateOf(
            captions.keys.firstOrNull()
        )
    }

    // Falls back to the whole message content when the map has no entry for the selected key. With
    // an empty map, selectedKey is null, captions[null] is null, and the full content is edited.
    val currentValue = captions[selectedKey] ?: message.content

    // Keyed on both messageId and selectedKey, so switching tabs discards unsaved text and loads
    // that key's value. For the value "Hi", the cursor starts at index 2.
    var caption by remember(message.messageId, selectedKey) {
        mutableStateOf(
            TextFieldValue(
                text = currentValue,
                selection = TextRange(currentValue.length),
            )
        )
    }

    // Not keyed on the selection, so busy and error survive tab switches. The tab click clears
    // error itself.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val captionFocus = remember { FocusRequester() }

    // Back press and outside taps are disabled and onDismissRequest does nothing. The close button
    // is the only way out, and it is disabled while busy.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // imePadding comes before the background, so the surface sits above the keyboard.
        // navigationBarsPadding comes after it, so the surface also paints behind the navigation
        // bar inset while the content stays clear of it.
        Box(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .background(
                    MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                )
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {

                    IconButton(onClick = onDismiss, enabled = !busy) {
                        Icon(Icons.Default.Close, contentDescription = "Close edit caption")
                    }

                    Spacer(Modifier.width(4.dp))

                    Text(
                        text = "Edit",
                        style = messageTextStyle(),
                    )

                    Spacer(Modifier.weight(1f))

                    // A small spinner appears next to the Done button only while an edit is in
                    // flight.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                    }

                    IconButton(
                        enabled = !busy,
                        onClick = {
                            val newValue = caption.text.trim()

                            if (newValue.isBlank()) {
                                // Whitespace-only input such as "   " trims to empty and stops
                                // here, so no coroutine starts and busy is never set.
                                error = "messages can’t be empty"
                                return@IconButton
                            }

                            busy = true
                            error = null

                            scope.launch {
                                // Only a thrown exception unlocks the dialog. A normal return from
                                // onEdit leaves busy true.
                                try {
                                    onEdit(
                                        selectedKey,
                                        newValue,
                                    )
                                } catch (e: Exception) {
                                    busy = false
                                    // An exception without a message shows the generic "edit
                                    // failed" text.
                                    error = e.message ?: "edit failed"
                                }
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Done, contentDescription = "Send edit")
                    }
                }

                Spacer(Modifier.height(6.dp))

                // The tab row appears only with two or more entries. With one entry its key is
                // used silently.
                if (captions.size > 1) {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        captions.forEach { (key, _) ->
                            Button(
                                onClick = {
                                    selectedKey = key
                                    error = null
                                },
                                shape = RoundedCornerShape(6.dp),
                                elevation = ButtonDefaults.elevatedButtonElevation(
                                    defaultElevation = 1.dp,
                                    pressedElevation = 3.dp,
                                ),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor =
                                        if (key == selectedKey)
                                            MaterialTheme.colorScheme.surfaceContainerHighest
                                        else
                                            MaterialTheme.colorScheme.surfaceContainerLow
                                ),
                                contentPadding = PaddingValues(6.dp),
                                modifier = Modifier.defaultMinSize(minHeight = 22.dp),
                            ) {
                                // The null key is the message text tab, labelled "Text". Other
                                // keys show as "+key", so key 2 reads "+2".
                                Text(
                                    text =
                                        if (key == null) "Text"
                                        else "+$key",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = messageTextStyle(size = 9),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(8.dp))

                    // Disabled while busy. Any edit clears a shown error, so stale errors vanish
                    // as soon as the user types.
                    TextField(
                        value = caption,
                        onValueChange = {
                            caption = it
                            if (error != null) error = null
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(captionFocus),
                        enabled = !busy,
                        singleLine = false,
                        minLines = 1,
                        maxLines = 6,
                        shape = RoundedCornerShape(6.dp),
                        placeholder = {
                            Text(
                                if (selectedKey == null)
                                    "Message".normalizeSpecialWhitespace()
                                else
                                    "Caption"
                            )
                        },
                        colors = TextFieldDefaults.colors(
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                            errorIndicatorColor = Color.Transparent,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            cursorColor = MaterialTheme.colorScheme.primary,
                        ),
                    )
                }

                // orEmpty only satisfies the nullable type. This branch runs only when error is
                // set.
                if (error != null) {
                    Text(
                        text = error.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        style = messageTextStyle(),
                        modifier = Modifier.padding(start = 12.dp, top = 6.dp),
                    )
                }
            }
        }
        // Runs once when the dialog content first composes. Effects run after composition applies,
        // so the focus requester is already attached to the field.
        LaunchedEffect(Unit) {
            captionFocus.requestFocus()
        }
    }

}

/**
 * Renders a send/cancel card whose state all lives in MutableStates owned by the caller. The user
 * may pick a service from availableEditOptions or type text, and the two choices exclude each
 * other. The send button forwards the scope, the chosen service id and the text to onEdit. That
 * callback is responsible for setting isEditSending and editError.
 */
@Composable
private fun EditMessageDialogContent(
    entity: MessageEntity,
    editFocusRequester: FocusRequester,
    availableEditOptions: Map<String, String?>,
    isEditSending: MutableState<Boolean>,
    editSelectedServiceId: MutableState<String?>,
    editError: MutableState<String?>,
    editTextValue: MutableState<TextFieldValue>,
    scope: CoroutineScope,
    onEdit: (CoroutineScope, String, String?) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on messageId, so focus is requested again whenever the card is shown for a different
    // message.
    LaunchedEffect(entity.messageId) {
        editFocusRequester.requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface, RoundedCornerShape(22.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The service picker is only shown when there is more than one option to choose from
        if (availableEditOptions.size > 1) {
            // Local to this branch, so the picker's open flag is dropped when the option count
            // falls to one.
            var serviceExpanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { serviceExpanded = true }, enabled = !isEditSending.value) {
                    // Shows the selected service id, or a fixed fallback label when none is
                    // chosen.
                    Text(editSelectedServiceId.value ?: "服务商", fontSize = 12.sp)
                }
                DropdownMenu(
                    expanded = serviceExpanded,
                    onDismissRequest = { serviceExpanded = false }
                ) {
                    // Map keys are service ids and values are display names. A null name falls
                    // back to a fixed label. Picking a service also clears any error.
                    availableEditOptions.forEach { (serviceId, serviceName) ->
                        DropdownMenuItem(
                            text = { Text(serviceName ?: "快速响应") },
                            onClick = {
                                editSelectedServiceId.value = serviceId
                                editError.value = null
                                serviceExpanded = false
                            }
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(0.5.dp, Color(0xFFC4C4C4), RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tints the selection handles with ChatFlowPrimary and the selection highlight with
            // the same colour at 30% alpha.
            CompositionLocalProvider(
                LocalTextSelectionColors provides TextSelectionColors(
                    handleColor = ChatFlowPrimary,
                    backgroundColor = ChatFlowPrimary.copy(alpha = 0.3f)
                )
            ) {
                // Typing clears the chosen service, so picking a service and then typing drops the
                // pick.
                BasicTextField(
                    value = editTextValue.value,
                    onValueChange = {
                        editTextValue.value = it
                        editSelectedServiceId.value = null
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 68.dp)
                        .focusRequester(editFocusRequester),
                    enabled = !isEditSending.value,
                    textStyle = TextStyle(fontSize = 14.sp, lineHeight = 22.sp, color = Color.Black),
                    cursorBrush = SolidColor(ChatFlowPrimary),
                    maxLines = 4
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Image(
                painter = painterResource(R.drawable.heart),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }

        editError.value?.let { error ->
            Text(
                text = error,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = messageTextStyle(11)
            )
        }

        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With no service chosen the id is sent as "". Example: no service and the text
            // "hello" give onEdit(scope, "", "hello"). The button is enabled only when not sending
            // and either a service is chosen or the text is not blank.
            Button(
                onClick = {
                    onEdit(scope, editSelectedServiceId.value ?: "", editTextValue.value.text)
                },
                modifier = Modifier.size(width = 90.dp, height = 32.dp),
                enabled = !isEditSending.value && (editSelectedServiceId.value != null || editTextValue.value.text.isNotBlank()),
                colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The label switches between two fixed strings depending on isEditSending.
                Text(
                    text = if (isEditSending.value) "AI正在响应" else "AI努力响应中",
                    color = Color.White,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            // Cancel is disabled while a send is running, so the card cannot be closed mid-send.
            Button(
                onClick = { onDismiss() },
                modifier = Modifier.size(width = 90.dp, height = 32.dp),
                enabled = !isEditSending.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26272B)),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("取消", color = Color.White, fontSize = 10.sp, lineHeight = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
fun MessageDetailsDialog(message: MessageEntity, onDismiss: () -> Unit) {
    // Formats an epoch-millisecond timestamp for display in the dialog
    fun date(millis: Long): String {
        // The pattern gives an abbreviated month, day and year, then 12-hour time with an AM/PM
        // marker. Month names follow the device locale and times use the default time zone.
        val formatter = SimpleDateFormat("MMM d, yyyy · h:mm a", Locale.getDefault())
        return formatter.format(Date(millis))
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK", color = AppColors.accent) }
        },
        title = { Text("Message Info") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The same timestamp is labelled Sent or Received depending on isSentByMe.
                Text(
                    if (message.isSentByMe) {
                        "Sent: ${date(message.timestamp)}"
                    } else {
                        "Received: ${date(message.timestamp)}"
                    }
                )
                // Normalizes the status casing. "DELIVERED" and "delivered" both show as
                // "Delivered".
                Text("Status: ${message.status.lowercase().replaceFirstChar { it.uppercase() }}")
                // The Edited and Disappears rows appear only when their timestamps are non-null.
                message.editedAt?.let { Text("Edited: ${date(it)}") }
                message.expiresAtTimestamp?.let { Text("Disappears: ${date(it)}") }
            }
        }
    )
}

@Composable
fun FadeModeNotice(text: String, onClick: () -> Unit) {
    // Modifier order matters here. The first padding is an outer margin, the background, outline
    // and click area cover only the pill, and the last padding spaces the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .background(AppColors.incoming, RoundedCornerShape(30.dp))
            .fadeOutline(30.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Timer,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppColors.muted
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = AppColors.muted,
            textAlign = TextAlign.Center,
            style = messageTextStyle(11)
        )
    }
}

// Opens the dialog for a chat tool: clear and report have their own dialogs,
// every other tool shares one alert dialog.
@Composable
fun ChatToolDialog(
    tool: ChatTool, peerId: String, peerName: String, viewModel: ChatViewModel,
    preferences: SecurePreferences, reportMessageId: String? = null,
    onChooseWallpaper: () -> Unit, onDismiss: () -> Unit
) {
    // Clear returns early with its own dialog, so none of the state below is created for it.
    if (tool == ChatTool.CLEAR) { ClearChatDialog(onDismiss, viewModel::clearChat); return }
    val context = LocalContext.current
    if (tool == ChatTool.REPORT) {
        // Collects the reported message while reportMessageId is set and restarts when the id
        // changes. With a null id, message stays null and the report covers the chat with no
        // preview.
        val message by produceState<MessageEntity?>(null, reportMessageId) { reportMessageId?.let { id -> viewModel.observeMessage(id).collect { value = it } } }
        // On success the toast appears, then the dialog closes. The submit callback passes the
        // comment, the optional message id and the optional attachment uri to reportChat.
        AbuseReportDialog("Report", onDismiss, { showReportToast(context, onDismiss) }, message?.let { it.reportPreview(System.currentTimeMillis()) }, viewModel::reportVerifiedMessage, viewModel::verifiedReportSubmitted) { comment, uri -> viewModel.reportChat(comment, reportMessageId, uri) }
        return
    }
    val scope = rememberCoroutineScope()
    // Keyed by tool, so switching tools resets the busy and error state.
    val busy = remember(tool) { mutableStateOf(false) }
    val error = remember(tool) { mutableStateOf<String?>(null) }
    // Read from preferences once, when this dialog enters composition. Slider moves change only
    // this state until Apply stores it.
    val fontScale = remember { mutableFloatStateOf(preferences.getChatFontScale(peerId)) }
    // Collects thread messages only for SHARED. Every other tool keeps the initial empty list.
    val messages by produceState(emptyList<MessageEntity>(), tool) { if (tool == ChatTool.SHARED) viewModel.threadMessages().collect { value = it } }

    // Runs the action on the dialog's scope, dismissing on success and showing the error otherwise.
    fun submit(action: suspend () -> Unit) {
        // busy is set inside the coroutine, so it takes effect when the launch runs rather than at
        // click time.
        scope.launch {
            busy.value = true
            error.value = null
            try {
                action()
                // The dialog closes only after the action returns normally. On failure it stays
                // open with the error text.
                onDismiss()
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                busy.value = false
            }
        }
    }

    // Export and shortcut start by themselves as soon as their dialog appears, with no button.
    // Keying on tool keeps them from re-running on recomposition.
    LaunchedEffect(tool) {
        if (tool == ChatTool.EXPORT) submit { exportChat(viewModel, context, peerName) }
        if (tool == ChatTool.SHORTCUT) submit { pinPeerShortcut(context, peerId, peerName) }
    }
    // The Mute and Block titles read preferences on each composition, so they flip after a toggle.
    // Any tool not listed here falls through to the last title.
    val titleText = when (tool) { ChatTool.SHARED -> "Shared Contents"; ChatTool.MUTE -> if (preferences.isChatMuted(peerId)) "Unmute Notifications" else "Mute Notifications"; ChatTool.FONT -> "Font"; ChatTool.CLEAR -> "Clear Chat"; ChatTool.EXPORT -> "Export Chat"; ChatTool.BLOCK -> if (preferences.isBlocked(peerId)) "Unblock" else "Block"; ChatTool.SHORTCUT -> "Create Shortcut"; ChatTool.REPORT -> "Report"; else -> "Wallpaper" }
    // Outside taps and back are ignored while an action runs.
    AlertDialog(onDismissRequest = { if (!busy.value) onDismiss() }, confirmButton = {
        when (tool) {
            // Saves whatever the slider shows at click time.
            ChatTool.FONT -> Button({ submit { preferences.setChatFontScale(peerId, fontScale.floatValue) } }, enabled = !busy.value) { Text("Apply") }
            // Toggles from the stored value read at click time, not from the label shown when the
            // dialog composed.
            ChatTool.MUTE -> Button({ submit { preferences.setChatMuted(peerId, !preferences.isChatMuted(peerId)) } }, enabled = !busy.value) { Text(if (preferences.isChatMuted(peerId)) "Unmute" else "Mute") }
            // Asks the view model for the opposite of the stored blocked flag, so the same button
            // blocks or unblocks.
            ChatTool.BLOCK -> Button({ submit { viewModel.blockChat(!preferences.isBlocked(peerId)) } }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text(if (preferences.isBlocked(peerId)) "Unblock" else "Block") }
            else -> TextButton(onDismiss) { Text(if (tool == ChatTool.SHARED || tool == ChatTool.RULES) "Close" else "OK") }
        }
    }, dismissButton = { if (tool !in setOf(ChatTool.CLEAR, ChatTool.WALLPAPER)) TextButton(onDismiss, enabled = !busy.value) { Text("Cancel") } }, title = { Text(titleText) }, text = { Column {
        // Each tool's body is chosen here. The error line below is added under every body.
        when (tool) {
            ChatTool.SHARED -> SharedContentsBody(messages)
            ChatTool.RULES -> ChatRulesBody()
            // Range 0.8–1.6 with 7 steps gives 9 stops 0.1 apart. The label shows the scale as a
            // whole percent, so 1.0 reads 100%.
            ChatTool.FONT -> Column { DialogText("Adjust this chat font size locally on this device."); Text("${(fontScale.floatValue * 100).toInt()}%", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary); Slider(fontScale.floatValue, { fontScale.floatValue = it }, valueRange = 0.8f..1.6f, steps = 7) }
            // Shown while the automatic export or shortcut action started above is running.
            ChatTool.EXPORT, ChatTool.SHORTCUT -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(); DialogText(if (tool == ChatTool.EXPORT) "Preparing the encrypted export…" else "Creating the shortcut…") }
            // The current wallpaper shows by the last segment of its stored uri, or the whole
            // string if there is none. Removing clears the preference at once without closing the
            // dialog. The under-5-games warning appears only when no wallpaper is set, and the
            // choose button calls onChooseWallpaper whatever the count.
            ChatTool.WALLPAPER -> { DialogText("A background or video needs at least 5 unlocked games to apply."); preferences.getChatWallpaper(peerId)?.let { DialogText("Current: ${Uri.parse(it).lastPathSegment ?: it}", maxLines = 2, overflow = TextOverflow.Ellipsis) }; if (preferences.getChatWallpaper(peerId) != null) { TextButton({ preferences.setChatWallpaper(peerId, null) }) { Text("Remove current wallpaper") }; Text("Choosing another image or video will replace it.", color = MaterialTheme.colorScheme.error) } else if (preferences.getUnlockedGamesCount() < 5) DialogText("Play and save five complete games to unlock this feature.", color = MaterialTheme.colorScheme.error); TextButton(onChooseWallpaper, Modifier.fillMaxWidth()) { Text(if (preferences.getChatWallpaper(peerId) == null) "Choose wallpaper" else "Choose another image or video") }; Text("Wallpapers are copied into LetsTalkH private storage. The original file is never deleted.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            ChatTool.MUTE -> DialogText(if (preferences.isChatMuted(peerId)) "$peerName is muted on this device." else "Mute only $peerName on this device.")
            ChatTool.BLOCK -> DialogText(if (preferences.isBlocked(peerId)) "Allow $peerName to contact you again." else "Block $peerName. Messages will be ignored locally.")
            ChatTool.CLEAR -> Unit
            ChatTool.AUTO_DELETE -> Unit
            ChatTool.REPORT -> Unit
            else -> Unit
        }
        // Shows the last failure from submit under every tool's body.
        error.value?.let { DialogText(it, color = MaterialTheme.colorScheme.error) }
    } })
}

// Chat tool dialog helpers: report toast, busy and error state, the submit coroutine and the label.

internal fun showReportToast(context: Context, onDone: () -> Unit) {
    // The toast appears before onDone runs, so it is queued even if onDone removes the dialog.
    Toast.makeText(context, "Report submitted.", Toast.LENGTH_SHORT).show()
    onDone()
}

/**
 * Read-only helpers that keep state access named in the dialog code.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorText(state: MutableState<String?>): String? = state.value

private fun progressOf(state: MutableFloatState): Float = state.floatValue

/**
 * Unlike the local submit in ChatToolDialog, this one sets busy and clears the error before
 * launching, so buttons disable on the click itself. On success it dismisses. Failures show the
 * exception message, or a generic retry text when the message is null. busy is always reset in
 * finally.
 */
internal fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    work: suspend () -> Unit
) {
    setBusy(busy, true)
    setChatToolDialogDraft(error, null)
    scope.launch {
        try {
            work()
            onDismiss()
        } catch (e: Exception) {
            setChatToolDialogDraft(error, e.message ?: "Could not complete this action. Try again.")
        } finally {
            setBusy(busy, false)
        }
    }
}

// Dismisses only when no submit is in progress.
private fun onConfirmClick(onDismiss: () -> Unit, state: MutableState<Boolean>): () -> Unit = {
    if (!isBusy(state)) onDismiss()
}

/**
 * Draws a chat tool label in ChatFlowFont.
 */
@Composable
internal fun chatToolLabel(s: String): Unit = Text(s, fontFamily = ChatFlowFont)

// Dialog for the chat tools: shared media, mute, font size, clear, block and wallpaper.
@Composable
fun ChatToolDialog(
    tool: ChatTool,
    messages: List<MessageEntity>,
    preview: ChatPreview,
    peerName: String,
    onCloseTool: () -> Unit,
    onClear: () -> Unit,
    onBlock: () -> Unit,
    onPickWallpaper: () -> Unit,
    model: ChatViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A SecurePreferences instance is created once per context and reused across recompositions.
    val prefs = remember(context) { SecurePreferences(context) }
    // statePrefix is the key for every preference read and write in this dialog, where the other
    // overload uses peerId.
    val state = preview.statePrefix
    // Always returns the latest messages argument, even inside lambdas captured earlier.
    val sharedMessages by rememberUpdatedState(messages)
    // Drives the progress bar and disables both buttons and the shared items while a file is
    // opening.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The value is read from prefs once, when the dialog enters composition. Later picks change
    // only this state, until Done stores it.
    var fontScale by remember { mutableFloatStateOf(prefs.getChatFontScale(state)) }

    // Dismissal is ignored while an attachment is loading.
    AlertDialog(
        onDismissRequest = {
            if (!loading) {
                onCloseTool()
            }
        },
        title = {
            Text(
                when (tool) {
                    // Tools without a case here get an empty title.
                    ChatTool.SHARED -> "Shared media"
                    ChatTool.MUTE -> "Mute notifications"
                    ChatTool.FONT -> "Change text size"
                    ChatTool.CLEAR -> "Clear chat"
                    ChatTool.BLOCK -> "Block chat"
                    ChatTool.WALLPAPER -> "Wallpaper"
                    else -> ""
                },
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The progress bar sits above the tool body for as long as loading is true.
                if (loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                when (tool) {
                    ChatTool.SHARED -> {
                        // The empty notice is shown in addition to the list, which then simply has
                        // no rows.
                        if (sharedMessages.isEmpty()) {
                            Text("No shared media.")
                        }
                        // Capped at 430dp so a long list scrolls inside the dialog instead of
                        // growing it.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 430.dp),
                            content = {
                                items(sharedMessages) { message ->
                                    Text(
                                        message.replyPreview().snippet,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = !loading) {
                                                // Each tap launches its own coroutine: loading on,
                                                // error cleared, open attempted, then loading off on
                                                // either outcome. Success closes the dialog. Failure
                                                // keeps it open with the message.
                                                scope.launch {
                                                    loading = true
                                                    error = null
                                                    // runCatching turns any exception from opening,
                                                    // including the ones openAttachment throws, into the
                                                    // failure branch.
                                                    runCatching { model.openAttachment(context, message) }
                                                        .onSuccess { onCloseTool() }
                                                        .onFailure { error = it.message ?: "Could not open this file." }
                                                    loading = false
                                                }
                                            },
                                    )
                                }
                            },
                        )
                    }

                    ChatTool.MUTE -> {
                        // The question follows the stored muted flag, so it offers the opposite of
                        // the current state.
                        Text(
                            if (prefs.isChatMuted(state)) {
                                "Turn message notifications on for this chat?"
                            } else {
                                "Turn message notifications off for this chat?"
                            },
                        )
                    }

                    ChatTool.FONT -> {
                        // Four fixed scales. A stored value outside this set, such as 1.2 from the
                        // slider in the other overload, leaves no radio selected until the user
                        // picks one.
                        listOf(
                            "Small" to 0.85f,
                            "Default" to 1.0f,
                            "Large" to 1.15f,
                            "Extra large" to 1.3f,
                        ).forEach { (label, scaleOption) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { fontScale = scaleOption },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = fontScale == scaleOption,
                                    onClick = { fontScale = scaleOption },
                                )
                                // Each label previews its own size. Large renders at 14 × 1.15 =
                                // 16.1sp.
                                Text(
                                    label,
                                    fontSize = (14f * scaleOption).sp,
                                )
                            }
                        }
                    }

                    ChatTool.CLEAR -> {
                        // Only a confirmation prompt. Clearing itself is left to onClear.
                        Text("Clear messages from this chat? Pending future messages stay in your schedule.")
                    }

                    ChatTool.BLOCK -> {
                        // The prompt follows the stored blocked flag and names the peer.
                        Text(
                            if (prefs.isBlocked(state)) {
                                "Allow messages and calls from $peerName again?"
                            } else {
                                "Block messages and calls from $peerName?"
                            },
                        )
                    }

                    // Both buttons close the dialog themselves. Choose hands off to
                    // onPickWallpaper, and Classic clears the stored wallpaper at once.
                    ChatTool.WALLPAPER -> {
                        TextButton(
                            onClick = {
                                onPickWallpaper()
                                onCloseTool()
                            },
                        ) {
                            Text("Choose wallpaper")
                        }
                        TextButton(
                            onClick = {
                                prefs.setChatWallpaper(state, null)
                                onCloseTool()
                            },
                        ) {
                            Text("Classic / No wallpaper")
                        }
                    }

                    else -> {
                    }
                }

                // Copied to a local val so the delegated state can be smart-cast to non-null.
                val uiErrorText = error
                if (uiErrorText != null) {
                    Text(
                        uiErrorText,
                        modifier = Modifier.padding(top = 10.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !loading,
                onClick = {
                    when (tool) {
                        // Font, Mute, Shared and Wallpaper close the dialog themselves. Clear and
                        // Block only call their callbacks, which decide when the dialog goes away.
                        ChatTool.SHARED -> onCloseTool()
                        ChatTool.FONT -> {
                            // The font scale is written only here, on confirm. Cancelling keeps
                            // the stored value.
                            prefs.setChatFontScale(state, fontScale)
                            onCloseTool()
                        }
                        ChatTool.MUTE -> {
                            // Toggles from the stored value at click time.
                            prefs.setChatMuted(state, !prefs.isChatMuted(state))
                            onCloseTool()
                        }

                        ChatTool.CLEAR -> onClear()
                        ChatTool.BLOCK -> onBlock()
                        ChatTool.WALLPAPER -> onCloseTool()
                        else -> {}
                    }
                },
            ) {
                // Wallpaper and unlisted tools get an empty confirm label.
                Text(
                    when (tool) {
                        ChatTool.MUTE -> if (prefs.isChatMuted(state)) "Unmute" else "Mute"
                        ChatTool.CLEAR -> "Clear"
                        ChatTool.BLOCK -> if (prefs.isBlocked(state)) "Unblock" else "Block"
                        ChatTool.FONT, ChatTool.SHARED -> "Done"
                        else -> ""
                    },
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !loading,
                onClick = onCloseTool,
            ) {
                // While loading, the button is disabled and shows "Loading…" in place of "Close".
                Text(if (loading) "Loading…" else "Close")
            }
        },
        modifier = modifier,
    )
}

// Shared messages are keyed by their message id so rows keep their state across updates.
// Opens the first attachment of a media message.
private suspend fun ChatViewModel.openAttachment(context: Context, message: MessageEntity) {
    // Strips the media prefix when present and parses the rest with Gson. A parse failure, a
    // missing list or an empty list all throw the same "Could not open this file." error. Only the
    // first attachment is ever used.
    val attachment = runCatching {
        Gson().fromJson(message.content.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
    }.getOrNull()?.attachments?.firstOrNull() ?: throw IllegalStateException("Could not open this file.")
    // A null decrypted uri throws, so DocumentOpener runs only with a usable uri. The file name
    // and MIME type come from the payload.
    val uri = getDecryptedMediaUri(attachment) ?: throw IllegalStateException("Could not load this attachment.")
    DocumentOpener.open(context, uri, attachment.fileName, attachment.mimeType)
}

private fun LazyListScope.chatToolDialogSharedItems(
    shared: State<List<MessageEntity>>,
    itemContent: @Composable LazyItemScope.(MessageEntity) -> Unit,
) {
    // Rows are keyed by messageId. LazyColumn requires keys to be unique within the list and
    // rejects duplicates.
    items(chatToolDialogList(shared), key = { it.messageId }, itemContent = itemContent)
}

/**
 * The action runs before onClose, so the action sees the dialog still open.
 */
private fun chatToolDialogRunAndClose(action: () -> Unit, onClose: () -> Unit) {
    action()
    onClose()
}

private fun resetChatToolDialogWallpaper(
    preferences: SecurePreferences,
    conversationId: String,
    onClose: () -> Unit,
) {
    // Clears the wallpaper stored under conversationId before closing.
    preferences.setChatWallpaper(conversationId, null)
    onClose()
}

@Composable
private fun chatToolDialogActions(
    tool: ChatTool,
    busy: MutableState<Boolean>,
    draft: MutableState<String?>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    preferences: SecurePreferences,
    conversationId: String,
    model: ChatViewModel,
    progress: MutableFloatState,
) {
    // Only these four tools get a confirm button, and every other tool renders nothing here. Each
    // click goes through submit, so the dialog closes on success and shows the error on failure.
    if (tool == ChatTool.BLOCK || tool == ChatTool.MUTE || tool == ChatTool.CLEAR || tool == ChatTool.FONT) {
        TextButton(
            onClick = {
                submit(scope, busy, draft, onClose) {
                    when (tool) {
                        // Saves the scale held in the progress state, not a preset.
                        ChatTool.FONT -> preferences.setChatFontScale(conversationId, progress.floatValue)
                        ChatTool.CLEAR -> model.clearChat()
                        // Passes true every time, so this button only blocks or mutes and never
                        // reverses either.
                        ChatTool.BLOCK -> model.blockChat(true)
                        ChatTool.MUTE -> model.muteChat(true)

                        else -> Unit
                    }
                }
            },
            enabled = !isBusy(busy),
        ) {
            chatToolDialogConfirmLabel(tool)
        }
    }
}

@Composable
private fun RowScope.chatToolDialogConfirmLabel(tool: ChatTool) {
    // Font saving is labelled Save. Every other confirm reads Confirm.
    Text(if (tool == ChatTool.FONT) "Save" else "Confirm")
}

@Composable
private fun chatToolDialogCloseButton(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    tool: ChatTool,
    draft: MutableState<String?>,
) {
    // Disabled while submit runs, so a running action cannot be abandoned from this button.
    TextButton(onClick = onClose, enabled = !isBusy(busy)) {
        chatToolDialogCloseLabel(tool, draft)
    }
}

@Composable
private fun RowScope.chatToolDialogCloseLabel(tool: ChatTool, draft: MutableState<String?>) {
    // Reads Close for the shared list or after a failure, and Cancel otherwise.
    Text(
        if (tool == ChatTool.SHARED || errorText(draft) != null) "Close" else "Cancel",
    )
}

/**
 * A message is copyable exactly when copyableMessageText yields non-blank text, the same rule
 * copyMessages uses.
 */
fun canCopyMessage(message: MessageEntity): Boolean = copyableMessageText(message) != null

private fun copyableMessageText(message: MessageEntity): String? {
    // Deleted messages and those MessagePrivacy does not allow to export give no text at all.
    if (message.deletedAt != null || !MessagePrivacy.canExport(message)) return null
    // TEXT content that carries the media prefix yields nothing. MEDIA uses its caption text, and
    // STATUS_REPLY uses the decoded reply text, or nothing if decoding fails. Any text left blank,
    // such as "  ", is dropped as well.
    return when (message.type) {
        // Media payloads sent as text are not copied.
        "TEXT" -> message.content.takeUnless { it.startsWith("letstalkh-media-v1:") }
        "MEDIA" -> MediaCaptionEdit.copyText(message)
        "STATUS_REPLY" -> StatusProtocol.decodeReply(message.content)?.text
        else -> null
    }?.takeIf { it.isNotBlank() }
}

fun copyMessages(
    context: Context,
    messages: List<MessageEntity>,
    senderName: (MessageEntity) -> String,
) {
    // The pattern matches the details dialog without the middle dot separator, in the device
    // locale and default time zone.
    val formatter = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault())
    // Sorted oldest first, with non-copyable messages skipped. Each kept message becomes one line
    // of the form "[time] sender: text", and lines are joined with newlines.
    val text = messages.sortedBy { it.timestamp }
        .mapNotNull { message ->
            val value = copyableMessageText(message) ?: return@mapNotNull null
            "[${formatter.format(Date(message.timestamp))}] ${senderName(message)}: $value"
        }
        .joinToString("\n")
    // If nothing is copyable, the clipboard is left untouched.
    if (text.isEmpty()) return
    // A missing clipboard service returns null, so the safe call skips copying.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Messages", text))
}

/**
 * Plain setters and getters that keep state writes named. They rely on their callers for ordering.
 */
private fun setEditIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setEditValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

fun setEditText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun chatToolDialogMessage(state: State<MessageEntity?>): MessageEntity? {
    return state.value
}

private fun setChatToolDialogDraft(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setChatToolDialogProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Supplies the current list to chatToolDialogSharedItems.
 */
private fun chatToolDialogList(state: State<List<MessageEntity>>): List<MessageEntity> {
    return state.value
}
