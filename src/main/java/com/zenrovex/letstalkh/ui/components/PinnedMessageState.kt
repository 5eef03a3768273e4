/*
 * Shows the chat's pinned messages as a banner above the conversation. rememberPinnedMessages
 * turns a list of pinned ids into live state by collecting a Flow that the caller supplies.
 * PinnedMessageBar renders that list and reports taps back only as message ids through onJump and
 * onUnpin, so the caller owns the pins. The only state the bar keeps itself is whether the list
 * dialog is open.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.flow.Flow

/**
 * Observes the messages for the pinned [ids] as a live list. Emits an empty list for no pins;
 * the state starts over whenever [ids] changes.
 */
@Composable
fun rememberPinnedMessages(
    ids: List<String>,
    observe: (List<String>) -> Flow<List<MessageEntity>>,
): State<List<MessageEntity>> =
    key(ids) {
        // Because of key(ids), a new ids list discards the old state, so the value falls back to
        // emptyList until the new flow emits. For example, going from [a] to [a, b] briefly yields
        // an empty list, which hides the bar.
        produceState(initialValue = emptyList<MessageEntity>(), ids) {
            // With no ids, observe is never called and the state stays empty. Otherwise collection
            // runs until ids change or the composable leaves composition, which cancels the
            // coroutine.
            if (ids.isNotEmpty()) observe(ids).collect { value = it }
        }
    }

/**
 * "Pinned messages" banner: a pin icon, a single pinned message's preview (tap to jump) and an
 * unpin button — or, when several are pinned, a tappable summary ("n pinned messages") that opens
 * a list where each pin can be jumped to or unpinned.
 */
@Composable
fun PinnedMessageBar(
    messages: List<MessageEntity>,
    onJump: (String) -> Unit,
    onUnpin: (String) -> Unit,
) {
    // This returns before anything is remembered, so an empty list also drops the showList flag.
    // If pins come back later, the dialog starts closed.
    if (messages.isEmpty()) return

    // The flag is held with remember, not rememberSaveable, so it survives recomposition but not a
    // configuration change.
    var showList by remember { mutableStateOf(false) }
    // With several pins, the banner preview shows whichever message the caller's list puts first.
    val first = messages.first()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.outgoing)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.PushPin,
            contentDescription = null,
            tint = AppColors.accent,
            modifier = Modifier.size(17.dp),
        )

        // Tapping the summary jumps to a single pin or opens the list of all pins.
        Column(
            modifier = Modifier.weight(1f)
                .clickable {
                    // With one pin the tap jumps straight to it; with three pins it opens the
                    // dialog instead.
                    if (messages.size == 1) onJump(first.messageId) else showList = true
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (messages.size == 1) "Pinned message" else "${messages.size} pinned messages",
                color = AppColors.accent,
                style = messageTextStyle(11),
            )
            // The snippet is recomputed only when a `first` that is not equal to the previous one
            // arrives.
            val snippet = remember(first) { first.replyPreview().snippet }
            Text(
                snippet,
                style = messageTextStyle(12),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // A single pin can be unpinned straight from the banner.
        if (messages.size == 1) {
            // This passes the same id that the summary tap would jump to.
            IconButton(onClick = { onUnpin(first.messageId) }) {
                unpinIcon()
            }
        }
    }

    if (showList) {
        // Dismissing the dialog, tapping Close or choosing a message all clear showList. Unpinning
        // does not, so the dialog stays open while the list shrinks.
        AlertDialog(
            onDismissRequest = { showList = false },
            title = { pinnedMessagesTitle() },
            text = {
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 360.dp),
                ) {
                    // Keys must be unique: a repeated messageId makes LazyColumn throw. Keying by
                    // id keeps each row's remembered snippet with its message when earlier pins
                    // are removed.
                    items(messages, key = { it.messageId }) { m ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val snippet = remember(m) { m.replyPreview().snippet }
                            // The dialog is closed before onJump runs, so the jump lands on the
                            // bare conversation.
                            Text(
                                snippet,
                                modifier = Modifier.weight(1f).clickable { showList = false; onJump(m.messageId) }.padding(horizontal = 0.dp, vertical = 10.dp),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The row disappears only once the caller's flow emits a list without
                            // this id.
                            IconButton(onClick = { onUnpin(m.messageId) }) {
                                listUnpinIcon()
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showList = false }) {
                    dialogDismissText()
                }
            },
        )
    }
}

@Composable
private fun unpinIcon() {
    Icon(Icons.Default.PushPin, contentDescription = "Unpin message", modifier = Modifier.size(18.dp), tint = AppColors.accent)
}

@Composable
private fun pinnedMessagesTitle() {
    Text("Pinned messages")
}

@Composable
private fun listUnpinIcon() {
    // The muted tint sets these per-row buttons apart from the accent-coloured unpin button in the
    // banner.
    Icon(Icons.Default.PushPin, contentDescription = "Unpin", modifier = Modifier.size(18.dp), tint = AppColors.muted)
}

@Composable
private fun dialogDismissText() {
    Text("Close")
}
