package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageReactions
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The message a MessageActionSheet acts on. kind is "text" for plain text messages; timestamp and
 * readAt are epoch milliseconds, readAt null while the peer has not read it.
 */
data class MessageDto(
    val id: String,
    val senderId: String,
    val kind: String,
    val timestamp: Long,
    val readAt: Long? = null,
)

/** What MessageActionSheet shows: nothing unless open with a message. */
data class MessageActionSheetState(
    val isOpen: Boolean = false,
    val message: MessageDto? = null,
    val currentUserId: String = "",
    val isPinned: Boolean = false,
    val hasPinnedBurst: Boolean = false,
    val editedAt: Long? = null,
)

/** What SavedTextPopoverMenu shows: nothing unless open with an item. */
data class SavedTextPopoverMenuState(
    val isOpen: Boolean = false,
    val item: SavedText? = null,
)

/** The reactions of the message action sheet; each key is the emoji it sends. */
val REACTION_PALETTE: List<String> = MessageReactions.quick

internal fun reactionEmoji(key: String): String = key

/** A panel with rounded top corners that holds its content while open. */
@Composable
fun ComposeSheet(isOpen: Boolean, content: @Composable () -> Unit) {
    if (!isOpen) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = AppColors.surface,
        shadowElevation = 6.dp
    ) {
        Box(Modifier.padding(12.dp)) { content() }
    }
}

@Composable
fun BackButton(action: () -> Unit) {
    IconButton(onClick = action, modifier = Modifier.size(32.dp)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = AppColors.text)
    }
}
