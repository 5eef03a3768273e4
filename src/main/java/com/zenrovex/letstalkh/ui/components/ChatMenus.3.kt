package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenrovex.letstalkh.data.MediaCaptionEdit
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import kotlinx.coroutines.launch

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
    // Export permission is worked out once and reused by the Star entry and the extra media entry.
    val canDownloadAttachment = message != null && MessagePrivacy.canExport(message)
    // Every entry is always listed, and unavailable ones are shown disabled rather than hidden.
    // Labels switch to caption wording for media messages.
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
                        style = messageTextStyle(minimumSize = 12),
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
        DropdownMenuItem(
            text = { Text("Download", style = messageTextStyle(minimumSize = 12)) },
            onClick = {
                menuExpanded.value = false
                onDeleteMessages()
            },
            modifier = Modifier.height(menuItemHeight),
        )
    }
}

@Composable
fun EditMessageDialog(
    message: MessageEntity,
    onDismiss: () -> Unit,
    onEdit: suspend (captionKey: Int?, newContent: String) -> Unit,
) {
    // Rebuilt whenever the content changes so the entries follow the latest text.
    val captions = remember(message.content) {
        MediaCaptionEdit.items(message)
    }

    // Keyed only on messageId, so a content change keeps the chosen entry instead of jumping back
    // to the first one. Null when there are no caption entries.
    var selectedKey by remember(message.messageId) {
        mutableStateOf(
            captions.keys.firstOrNull()
        )
    }

    // Falls back to the whole content when selectedKey has no entry, e.g. a message without
    // caption items.
    val currentValue = captions[selectedKey] ?: message.content

    // Keyed on selectedKey as well, so picking another chip resets the field to that entry's
    // stored text and drops unsent typing. The cursor starts at the end.
    var caption by remember(message.messageId, selectedKey) {
        mutableStateOf(
            TextFieldValue(
                text = currentValue,
                selection = TextRange(currentValue.length),
            )
        )
    }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val captionFocus = remember { FocusRequester() }

    // Outside taps and back presses are ignored, so the close button is the only way out, and it
    // is disabled while an edit is in flight.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // imePadding comes before background, so the sheet sits above the keyboard.
        // navigationBarsPadding comes after it, so the surface colour also fills the navigation
        // bar inset.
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

                    // Takes the free width so the progress indicator and send button sit at the
                    // right edge.
                    Spacer(Modifier.weight(1f))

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
                                error = "messages can’t be empty"
                                // Leaves busy false, so the user can correct the text and retry.
                                return@IconButton
                            }

                            busy = true
                            error = null

                            scope.launch {
                                // On failure busy is reset and the message shown. On success busy
                                // stays true, so the dialog stays locked until the caller removes
                                // it.
                                try {
                                    onEdit(
                                        selectedKey,
                                        newValue,
                                    )
                                } catch (e: Exception) {
                                    busy = false
                                    // Shows the exception's own message when it has one.
                                    error = e.message ?: "edit failed"
                                }
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Done, contentDescription = "Send edit")
                    }
                }

                Spacer(Modifier.height(6.dp))

                // Chips appear only when there is more than one entry to choose from. With a
                // single entry it is already selected.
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
                                // A null key stands for the message text itself; other keys are
                                // shown as "+key".
                                Text(
                                    text =
                                        if (key == null) "Text"
                                        else "+$key",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = messageTextStyle(minimumSize = 9),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(8.dp))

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

                // Shown under the field, and only while an error is set.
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
        // Runs once when the dialog content first composes. By then the focusRequester modifier is
        // attached, so the field can take focus and raise the keyboard.
        LaunchedEffect(Unit) {
            captionFocus.requestFocus()
        }
    }

}
