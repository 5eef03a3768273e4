/*
 * Shows a dialog with a group message's sent, edited and disappearing times, its delivered and
 * read totals, and one row per recipient receipt. The totals are counted from the receipt list.
 * Each row shows the member id and two status lines built by eventLabel, which formats real times
 * with formatDate.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.group.GroupMessageReceiptEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun GroupMessageDetailsDialog(
    message: MessageEntity,
    recipients: List<GroupMessageReceiptEntity>,
    onDismiss: () -> Unit
) {
    // A receipt with readAt set counts as delivered even when deliveredAt is null, so readCount
    // never exceeds deliveredCount; for example, receipts (delivered null, read set) and
    // (delivered set, read null) give 2 delivered and 1 read.
    val deliveredCount = recipients.count { it.deliveredAt != null || it.readAt != null }
    val readCount = recipients.count { it.readAt != null }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
        title = { Text("Group info") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Sent: ${formatDate(message.timestamp)}")
                message.editedAt?.let { Text("Edited: ${formatDate(it)}") }
                message.expiresAtTimestamp?.let { Text("Disappears: ${formatDate(it)}") }
                Text("Delivered to $deliveredCount of ${recipients.size}")
                Text("Read by $readCount of ${recipients.size}")
                HorizontalDivider()

                // With no receipts, the totals above still show "0 of 0" and the list below stays
                // empty.
                if (recipients.isEmpty()) {
                    Text("No other recipients recorded for this message.")
                }

                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // memberId is the item key, so each receipt in the list needs a distinct
                    // memberId.
                    items(recipients, key = { it.memberId }) { recipient ->
                        Column {
                            Text("${recipient.memberId}")
                            Text(eventLabel("Delivered", recipient.deliveredAt, "Not delivered yet"))
                            Text(eventLabel("Read", recipient.readAt, "Not read yet"))
                        }
                    }
                }
            }
        }
    )
}

private fun formatDate(time: Long): String {
    // A new formatter is built on each call, using the device's default locale; the time is read
    // as epoch milliseconds.
    val format = SimpleDateFormat("MMM d, yyyy · h:mm:ss a", Locale.getDefault())
    return format.format(Date(time))
}

// A null time means the event has not happened; 0 means it happened at an unknown time.
internal fun eventLabel(label: String, time: Long?, fallback: String): String =
    when {
        time == null -> fallback
        time == 0L -> "$label: time unavailable"
        else -> "$label: ${formatDate(time)}"
    }
