/*
 * Draws one chat message as a full-width row with an avatar, a rounded bubble around
 * caller-supplied content, an optional reaction picker, a reaction-count chip over the bubble's
 * corner, and a footer showing time, pin, star and status. The avatar sits on the left for own
 * messages and on the right for peer messages. Reactions come from the direct myReaction and
 * peerReaction fields plus group reactions decoded from peerReaction. Tapping the chip opens a
 * dialog that lists each reactor and, where allowed, removes the user's own reaction.
 */
@file:JvmName("ChatMessageFrame")

package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.GroupReactions
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessageReactions
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Long-press falls back to onClick unless a separate handler is given. The default reactionName
 * labels a key by its last six characters, so a key ending in "a1b2c3" shows as "User a1b2c3".
 */
@Composable
fun ChatMessageFrame(
    message: MessageEntity,
    peerName: String,
    peerPhoto: String?,
    selected: Boolean = false,
    onClick: () -> Unit,
    onLongClick: () -> Unit = onClick,
    onReact: ((String?) -> Unit)? = null,
    highlighted: Boolean = false,
    showTimestamp: Boolean = false,
    reactionName: (String) -> String = { "User ${it.takeLast(6)}" },
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    belowBubble: @Composable ColumnScope.() -> Unit = {},
    pinned: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val sentByMe = message.isSentByMe
    // Uses editedAt when present, so an edited message shows its edit time. Both values are
    // remember keys, so the formatter runs again when either one changes.
    val timestamp = remember(message.timestamp, message.editedAt) {
        SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(message.editedAt ?: message.timestamp))
    }
    // The date always comes from the original timestamp and is shown under the avatar only when
    // showTimestamp is true.
    val dateStamp = remember(message.timestamp) { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(message.timestamp)) }

    // A local composable that reads sentByMe, peerPhoto and dateStamp from the enclosing call, so
    // one definition serves both sides of the row.
    @Composable
    fun Avatar() {
        Column(modifier = Modifier.width(54.dp).padding(top = 5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // For own messages the photo is null and the label is "Me".
            ContactAvatar(if (sentByMe) null else peerPhoto, if (sentByMe) "Me" else peerName, if (sentByMe) "Me" else "", 25.dp, ChatFlowPrimary)
            if (showTimestamp) Text(dateStamp, modifier = Modifier.padding(top = 4.dp), color = AppColors.muted, maxLines = 1, style = messageTextStyle(7))
        }
    }

    // The corners are given in the order topStart, topEnd, bottomEnd, bottomStart, so own bubbles
    // get a square bottom-start corner next to their left-side avatar.
    val shape = if (sentByMe) RoundedCornerShape(30.dp, 30.dp, 30.dp, 0.dp) else RoundedCornerShape(30.dp)
    // Drops group slots with no emoji. The result is recomputed only when peerReaction changes.
    val groupReactions = remember(message.peerReaction) { GroupReactions.decode(message.peerReaction).filter { it.value.emoji != null } }
    // Counts each emoji across the direct reactions and the group reactions.
    val reactionCounts = (listOfNotNull(message.myReaction, message.peerReaction.takeUnless { it?.let(GroupReactions::isGroup) == true }) +
        groupReactions.values.mapNotNull { it.emoji }).groupingBy { it }.eachCount()
    // Keyed on messageId, so an open dialog does not carry over when this frame is reused for a
    // different message.
    val showReactionLog = remember(message.messageId) { mutableStateOf(false) }
    // Sets 15 as the default message text style for everything inside the row. The dialog below
    // sits outside this provider.
    CompositionLocalProvider(LocalTextStyle provides messageTextStyle(15)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(if (selected || highlighted) Color(0x30B71C1C) else Color.Transparent)
                .combinedClickable(onLongClick = onLongClick, onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (sentByMe) { Avatar(); Spacer(Modifier.width(10.dp)) }
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // The picker appears only when the row is selected, a reaction callback exists and
                // MessageReactions allows reacting to this message.
                if (selected && onReact != null && MessageReactions.canReact(message)) {
                    ReactionPicker(message.myReaction) { emoji -> onReact(emoji) }
                }
                // The 6dp bottom padding matches the chip's 6dp downward offset, so the
                // overhanging chip stays inside the row.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(bottom = if (reactionCounts.isEmpty()) 0.dp else 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Messages with a disappear timer get a fading outline.
                    Surface(
                        modifier = Modifier.fillMaxWidth().then(if (message.disappearAfterMs != null) Modifier.fadeOutline(30.dp) else Modifier), shape = shape, color = if (sentByMe) AppColors.outgoing else AppColors.incoming, shadowElevation = 1.dp
                    ) { Column(modifier = Modifier.clipToBounds().padding(contentPadding), horizontalAlignment = Alignment.Start) { content() } }
                    // The chip is pinned to the bubble's bottom-end corner and shifted 3dp inward
                    // and 6dp down.
                    if (reactionCounts.isNotEmpty()) Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd).offset(x = (-3).dp, y = 6.dp).clickable { showReactionLog.value = true }, shape = RoundedCornerShape(20.dp),
                        color = AppColors.surface, shadowElevation = 2.dp
                    ) {
                        Row(modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A count is shown only above one. For example, myReaction 👍 plus
                            // group slots 👍 and ❤ gives {👍=2, ❤=1}, which renders as "👍 2 ❤".
                            reactionCounts.forEach { (emoji, count) -> Text(emoji, style = messageTextStyle(12)); if (count > 1) Text("$count", style = messageTextStyle(9)) }
                        }
                    }
                }
                belowBubble()
                // The footer is right-aligned for own messages and left-aligned for peer messages.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = if (sentByMe) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showTimestamp) Text(timestamp, color = AppColors.muted, style = messageTextStyle(9))
                    if (pinned) Icon(Icons.Default.PushPin, "Pinned message", modifier = Modifier.padding(start = 5.dp).size(12.dp), tint = AppColors.accent)
                    if (message.isStarred) Icon(Icons.Default.Star, "Starred message", modifier = Modifier.padding(start = 5.dp).size(12.dp), tint = AppColors.accent)
                    // Delivery status is shown only on messages the user sent.
                    if (sentByMe) { Spacer(Modifier.width(8.dp)); MessageStatusIndicator(message.status) }
                }
            }
            if (!sentByMe) { Spacer(Modifier.width(10.dp)); Avatar() }
        }
    }
    if (showReactionLog.value) {
        // The Remove button appears only when the user has a reaction and onReact is set. It sends
        // null and then closes the dialog. The list shows the user's reaction, then the direct
        // peer reaction unless peerReaction is group-encoded, then each group slot labelled
        // through reactionName.
        AlertDialog(
            onDismissRequest = { showReactionLog.value = false }, confirmButton = { TextButton(onClick = { showReactionLog.value = false }) { Text("Close", color = AppColors.accent) } },
            dismissButton = { if (message.myReaction != null && onReact != null) TextButton(onClick = { onReact(null); showReactionLog.value = false }) { Text("Remove", color = AppColors.accent) } },
            title = { Text("Reactions") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) { message.myReaction?.let { Text("You  $it") }; message.peerReaction?.takeUnless { GroupReactions.isGroup(it) }?.let { Text("$peerName  $it") }; groupReactions.forEach { (pubkey, slot) -> Text("${reactionName(pubkey)}  ${slot.emoji}") } } }
        )
    }
}

/**
 * Shows the label in italics after a 10dp icon, filling the available width.
 */
@Composable
fun GhostPlaceholder(label: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        MessageFlowAsset("62109.svg", null, Modifier.size(10.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = AppColors.text, style = LocalTextStyle.current.copy(fontStyle = FontStyle.Italic))
    }
}
