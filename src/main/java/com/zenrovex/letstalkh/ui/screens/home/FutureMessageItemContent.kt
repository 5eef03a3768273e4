/*
 * Draws one row of the scheduled-message list: an avatar, the recipient's name, and either a
 * preparation status or the send time, followed by a thin divider. Each instance holds the message
 * list, the known recipients and the shared Compose states, and a lazy list calls it with an item
 * index. Taps and long presses hand the message to action objects that write into those shared
 * states, which is how selecting a row reaches the schedule editor or the selection state.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Scheduled-queue row. */
internal class FutureMessageItemContent(
    private val items: List<MessageEntity>,
    private val recipients: List<FutureRecipient>,
    private val recipientId: MutableState<String>,
    private val dateText: MutableState<String>,
    private val timeText: MutableState<String>,
    private val pendingSelection: MutableState<String?>,
    private val phase: MutableState<String>,
    private val selectedMessage: MutableState<MessageEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws; the lazy list supplying it has to be
        // built from the same list.
        val message = items[index]
        // The first recipient whose aliases contain peerId wins, so if two recipients share an
        // alias the earlier one in the list is used; null when nothing matches.
        val recipient = recipients.firstOrNull { message.peerId in it.aliases }
        // The long press goes to SelectMessageAction with selectedMessage; the tap goes to
        // ComposeMessageSelection with the schedule-editing states.
        Row(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(
                    onLongClick = SelectMessageAction(message, selectedMessage),
                    onClick = ComposeMessageSelection(
                        message,
                        recipientId,
                        dateText,
                        timeText,
                        pendingSelection,
                        phase
                    )
                )
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no matching recipient there is no photo, and the raw peerId becomes the avatar
            // label and, below, the shown name.
            ContactAvatar(recipient?.photo, recipient?.name ?: message.peerId, size = 45.dp, backgroundColor = ChatFlowPrimary)
            Spacer(Modifier.width(19.dp))
            // The weight gives this column all the width left after the 45dp avatar and the 19dp
            // gap.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(recipient?.name ?: message.peerId, style = messageTextStyle(size = 14))
                Spacer(Modifier.height(3.dp))
                // Either of the two preparation statuses replaces the time; any other status shows
                // scheduledAt, or the message timestamp when scheduledAt is null.
                Text(
                    text = when (message.status) {
                        "PREPARING" -> "Preparing encrypted attachments…"
                        "PREPARATION_INTERRUPTED" -> "Preparation interrupted. Delete and schedule again."
                        else -> formatFutureTime(message.scheduledAt ?: message.timestamp)
                    },
                    style = messageTextStyle(size = 8),
                    color = AppColors.muted
                )
            }
        }
        // The divider is part of each item, so the last row gets one too.
        HorizontalDivider(thickness = 0.3.dp, color = Color(0xFFC4C4C4))
    }
}

/**
 * When a queued message goes out, with its date since it is seldom today, e.g. "5 Mar 2026, 9:07 AM".
 */
internal fun formatFutureTime(ts: Long): String =
    SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(ts))
