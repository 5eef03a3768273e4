/*
 * Text bodies for the chat tool dialogs. DialogText gives them one body style, SharedContentsBody
 * lists a thread's exportable media as one summary line per message, and ChatRulesBody states
 * fixed chat rules.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy

/**
 * The per-chat key that scopes the mute, block and wallpaper settings of a chat tool dialog.
 */
data class ChatPreview(val statePrefix: String)

/** Body text of the chat tool dialogs. */
@Composable
fun DialogText(
    text: String,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    /**
     * bodyMedium is used so every dialog body shares one style.
     */
    Text(text, color = color, maxLines = maxLines, overflow = overflow, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The media of the thread that may be exported, newest first, each with its caption and file names.
 */
@Composable
fun SharedContentsBody(messages: List<MessageEntity>) {
    // Only undeleted MEDIA messages that MessagePrivacy.canExport allows are kept, newest
    // timestamp first.
    val shared = messages.filter { it.type == "MEDIA" && it.deletedAt == null && MessagePrivacy.canExport(it) }
        .sortedByDescending(MessageEntity::timestamp)
    if (shared.isEmpty()) {
        DialogText("No shared media.")
        return
    }
    // Capped at 430 dp tall so a long list scrolls inside the dialog.
    LazyColumn(Modifier.heightIn(max = 430.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keyed by messageId so rows keep their identity when the list changes.
        items(shared, key = { it.messageId }) { message ->
            val payload = runCatching {
                // The version prefix is stripped before Gson parses the payload; any parse failure
                // becomes null and the row reads [Media].
                Gson().fromJson(message.content.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
            }.getOrNull()
            // Caption and file names are joined with dots after blanks are dropped, so caption
            // "Trip" with files a.jpg and b.mp4 gives "Trip · a.jpg · b.mp4", and an empty caption
            // gives "a.jpg · b.mp4".
            DialogText(
                payload?.let { listOf(it.caption).plus(it.attachments.map { item -> item.fileName }).filter(String::isNotBlank).joinToString(" · ") } ?: "[Media]",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** The rules that hold for every message of this chat. */
@Composable
fun ChatRulesBody() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DialogText("Messages are end-to-end encrypted and stored encrypted on this device.")
        DialogText("You can edit your own sent text messages and media captions until they are deleted or expire.")
        DialogText("Fade messages disappear after the chosen duration and cannot be copied or exported.")
        DialogText("Ghost messages cannot be copied or exported.")
    }
}
