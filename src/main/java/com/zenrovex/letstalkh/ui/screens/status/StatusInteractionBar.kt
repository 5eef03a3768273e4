/*
 * Draws a dark overlay under a status with its caption, a Reply button, a like button, a row of
 * emoji reactions and a reply dialog. Like and reply work is done by the caller's lambdas, which
 * report success through a Boolean callback that updates the bar's local state. All local state is
 * remembered per status.id, so moving to another status starts fresh. Replying and reacting call
 * pause(true) first, and pause(false) once finished or dismissed.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusProtocol
import com.zenrovex.letstalkh.ui.components.LinkedMessageText

@Composable
fun StatusInteractionBar(
    status: StatusEntity,
    modifier: Modifier,
    hasLiked: Boolean,
    reaction: String?,
    like: ((Boolean) -> Unit) -> Unit,
    reply: (String, String?, (Boolean) -> Unit) -> Unit,
    pause: (Boolean) -> Unit
) {
    // Seeded from hasLiked only when status.id changes; a new hasLiked value for the same id does
    // not reset it.
    var liked by remember(status.id) { mutableStateOf(hasLiked) }
    var liking by remember(status.id) { mutableStateOf(false) }
    // Shared by reactions and the reply dialog. While any send is pending, Reply, every reaction,
    // Cancel, dismissal and the text field are all disabled.
    var busy by remember(status.id) { mutableStateOf(false) }
    var reacted by remember(status.id) { mutableStateOf(reaction) }
    var replying by remember(status.id) { mutableStateOf(false) }
    var replyText by remember(status.id) { mutableStateOf("") }
    var replyFailed by remember(status.id) { mutableStateOf(false) }
    // Results that arrive after the bar left composition are ignored.
    var active by remember(status.id) { mutableStateOf(true) }
    // On leaving composition, or when the id changes, the old state object is set false. Callbacks
    // still pending from the previous status then see false and change nothing.
    DisposableEffect(status.id) {
        onDispose { active = false }
    }
    Column(modifier.background(Color.Black.copy(alpha = .65f)).navigationBarsPadding().padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Null, empty or whitespace-only captions show nothing.
        status.caption?.takeIf { !it.isBlank() }?.let { caption ->
            LinkedMessageText(caption, MaterialTheme.typography.bodyMedium, Color.White, Modifier.padding(8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
            // Clears any earlier send error and pauses before the dialog opens.
            OutlinedButton(onClick = { replyFailed = false; pause(true); replying = true }, modifier = Modifier.weight(1f), enabled = !busy) {
                Text("Reply")
            }
            // liking blocks repeat taps until the result arrives. Success keeps the button
            // disabled with a red heart. Failure sets liked back to false, so the button can be
            // tapped again.
            IconButton(onClick = { liking = true; like { ok -> if (active) { liked = ok; liking = false } } }, enabled = !liked && !liking) {
                Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = "Like status", tint = if (liked) Color.Red else Color.White)
            }
        }
        Row(horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Each emoji is passed as both the reply text and the reaction argument. pause(false)
            // runs after any result. reacted changes only when ok, so a failed reaction keeps the
            // old highlight.
            StatusProtocol.reactions.forEach { emoji ->
                TextButton(onClick = { busy = true; pause(true); reply(emoji, emoji) { ok -> if (active) { busy = false; pause(false); if (ok) reacted = emoji } } }, modifier = Modifier.weight(1f).semantics { contentDescription = "React $emoji" }, enabled = !busy, contentPadding = PaddingValues(0.dp)) {
                    Text(emoji, fontSize = 23.sp, modifier = Modifier.background(if (reacted == emoji) Color.White.copy(alpha = .2f) else Color.Transparent, CircleShape).padding(4.dp))
                }
            }
        }
        // Shown only on Android 14 (UPSIDE_DOWN_CAKE) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Text("Screenshots notify the status owner", color = Color.White.copy(alpha = .7f), fontSize = 11.sp)
    }
    if (replying) {
        // Ignored while busy, so the dialog cannot close in the middle of a send.
        val dismiss = { if (!busy) { replying = false; pause(false) } }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(onClick = {
                    busy = true
                    replyFailed = false
                    reply(replyText, null) { ok ->
                        if (active) {
                            busy = false
                            // busy is cleared on the line before, so dismiss() passes its !busy
                            // check and closes the dialog. With the lines swapped, a successful
                            // reply would leave the dialog open. A failure keeps the text so the
                            // user can retry.
                            if (ok) { replyText = ""; dismiss() } else replyFailed = true
                        }
                    }
                }, enabled = !replyText.isBlank() && !busy) { Text(if (busy) "Sending…" else "Send reply") }
            },
            dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("Cancel") } },
            title = { Text("Reply to status") },
            text = {
                Column {
                    // Capped at two lines so a long summary does not push the input field down.
                    Text(StatusProtocol.summary(status), maxLines = 2)
                    OutlinedTextField(
                        value = replyText,
                        onValueChange = { replyText = it.take(16_384); replyFailed = false },
                        modifier = Modifier.fillMaxWidth().testTag("status_reply_input"),
                        enabled = !busy,
                        placeholder = { Text("Write a reply") },
                        supportingText = if (replyFailed) { { Text("Reply could not be sent") } } else null,
                        isError = replyFailed
                    )
                }
            }
        )
    }
}
