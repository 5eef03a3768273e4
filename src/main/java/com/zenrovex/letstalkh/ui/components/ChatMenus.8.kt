package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.ChatViewModel
import kotlinx.coroutines.launch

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
    val prefs = remember(context) { SecurePreferences(context) }
    // This per-chat key scopes the mute, block and wallpaper settings.
    val state = preview.statePrefix
    // Rows always read the latest messages passed in, even from the click lambdas.
    val sharedMessages by rememberUpdatedState(messages)
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The value is read from prefs once, when the dialog enters composition. Later picks change
    // only this state.
    var fontScale by remember { mutableFloatStateOf(prefs.fontScale()) }

    AlertDialog(
        onDismissRequest = {
            if (!loading) {
                onCloseTool()
            }
        },
        title = {
            Text(
                when (tool) {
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
                if (loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                when (tool) {
                    ChatTool.SHARED -> {
                        // The empty message shows above an empty list. The LazyColumn is still
                        // composed.
                        if (sharedMessages.isEmpty()) {
                            Text("No shared media.")
                        }
                        // The height cap keeps a long media list scrolling inside the dialog
                        // instead of stretching it.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 430.dp),
                            content = {
                                items(sharedMessages) { message ->
                                    Text(
                                        message.text,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = !loading) {
                                                // Failures of any kind become the error line instead
                                                // of escaping. A null message falls back to a
                                                // generic text.
                                                scope.launch {
                                                    loading = true
                                                    error = null
                                                    runCatching { model.openAttachment(context, message) }
                                                        .onSuccess { onCloseTool() }
                                                        .onFailure { error = it.message ?: "Could not open this file." }
                                                    // This runs after both success and failure, so the
                                                    // buttons and rows are re-enabled either way, even
                                                    // after onCloseTool has been called.
                                                    loading = false
                                                }
                                            },
                                    )
                                }
                            },
                        )
                    }

                    ChatTool.MUTE -> {
                        Text(
                            if (prefs.isChatMuted(state)) {
                                "Turn message notifications on for this chat?"
                            } else {
                                "Turn message notifications off for this chat?"
                            },
                        )
                    }

                    ChatTool.FONT -> {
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
                                // Exact float equality works for picks made here because fontScale
                                // is assigned these same literals. A stored scale that matches
                                // none of them leaves every radio unselected.
                                RadioButton(
                                    selected = fontScale == scaleOption,
                                    onClick = { fontScale = scaleOption },
                                )
                                Text(
                                    label,
                                    fontSize = (14f * scaleOption).sp,
                                )
                            }
                        }
                    }

                    ChatTool.CLEAR -> {
                        Text("Clear messages from this chat? Pending future messages stay in your schedule.")
                    }

                    ChatTool.BLOCK -> {
                        Text(
                            if (prefs.isBlocked(state)) {
                                "Allow messages and calls from $peerName again?"
                            } else {
                                "Block messages and calls from $peerName?"
                            },
                        )
                    }

                    // The picker callback fires before the dialog closes.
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
                                prefs.clearWallpaper(state)
                                onCloseTool()
                            },
                        ) {
                            Text("Classic / No wallpaper")
                        }
                    }

                    else -> {
                    }
                }

                // A local copy lets the delegated var be smart-cast to non-null.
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
                        ChatTool.SHARED, ChatTool.FONT -> onCloseTool()
                        ChatTool.MUTE -> {
                            // The stored flag is read and then written inverted, so each confirm
                            // toggles the current state.
                            prefs.setChatMuted(state, !prefs.isChatMuted(state))
                            onCloseTool()
                        }

                        // Unlike the other tools, these branches do not call onCloseTool
                        // themselves.
                        ChatTool.CLEAR -> onClear()
                        ChatTool.BLOCK -> onBlock()
                        ChatTool.WALLPAPER -> onCloseTool()
                        else -> {}
                    }
                },
            ) {
                Text(
                    when (tool) {
                        // prefs is not Compose state, so these labels reflect the stored value as
                        // of the last recomposition.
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
                // The button is disabled while loading, so this label only signals progress.
                Text(if (loading) "Loading…" else "Close")
            }
        },
        modifier = modifier,
    )
}
