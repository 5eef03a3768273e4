package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The delivery state of an own message: a clock while it is on its way, one tick once sent, two
 * once delivered, two in the accent colour once read, and a warning when it failed.
 */
@Composable
fun MessageStatusIndicator(status: String) {
    val modifier = Modifier.size(13.dp)
    when (status.uppercase()) {
        "SENT" -> Icon(Icons.Default.Done, "Sent", modifier, tint = AppColors.muted)
        "DELIVERED" -> Icon(Icons.Default.DoneAll, "Delivered", modifier, tint = AppColors.muted)
        "READ", "SEEN" -> Icon(Icons.Default.DoneAll, "Read", modifier, tint = AppColors.accent)
        "FAILED" -> Icon(Icons.Default.ErrorOutline, "Not sent", modifier, tint = MaterialTheme.colorScheme.error)
        else -> Icon(Icons.Default.Schedule, "Sending", modifier, tint = AppColors.muted)
    }
}
