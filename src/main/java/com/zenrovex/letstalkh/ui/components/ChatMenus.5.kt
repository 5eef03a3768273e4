package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessageDetailsDialog(message: MessageEntity, onDismiss: () -> Unit) {
    // Formats an epoch-millisecond timestamp for display in the dialog
    fun date(millis: Long): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Month
        // names and AM/PM follow the device locale.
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
                Text(
                    if (message.isSentByMe) {
                        "Sent: ${date(message.timestamp)}"
                    } else {
                        "Received: ${date(message.timestamp)}"
                    }
                )
                // This turns "DELIVERED" into "Delivered". An empty status stays empty.
                Text("Status: ${message.status.lowercase().replaceFirstChar { it.uppercase() }}")
                // The edited and disappears rows appear only when their timestamps are non-null.
                message.editedAt?.let { Text("Edited: ${date(it)}") }
                message.expiresAtTimestamp?.let { Text("Disappears: ${date(it)}") }
            }
        }
    )
}

@Composable
fun FadeModeNotice(text: String, onClick: () -> Unit) {
    // Modifier order matters here. The first padding sits outside the background and the click
    // target, so it acts as a margin. The last padding insets the content inside the tappable
    // pill.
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
        // weight(1f) gives the text the width left after the icon and spacer, so the centering is
        // within that remainder, not the whole row.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = AppColors.muted,
            textAlign = TextAlign.Center,
            style = messageTextStyle(11)
        )
    }
}
