/*
 * Holds fixed pieces of status-viewer UI as composable lambdas stored in vals of an object. Each
 * lambda is created once when the object initializes, and every caller shares the same instance.
 * None reads state or takes parameters, so each one always draws the same text or icon. Its
 * receiver type decides which composable slots it can be passed to.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

internal object ComposableSingletonsStatusViewerScreen {

    /**
     * The RowScope receiver lets this be passed to content slots typed that way, such as a
     * Material3 Button's content.
     */
    internal val tryAgainButtonText: @Composable RowScope.() -> Unit = {
        Text("Try again", color = Color.White)
    }

    /**
     * Padding of 8 dp across and 4 dp down keeps the small bold label off the edges of whatever
     * badge background wraps it.
     */
    internal val gifBadgeText: @Composable () -> Unit = {
        Text(
            "GIF",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * contentDescription is the label accessibility services read for this icon.
     */
    internal val deleteStatusIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Delete Status",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    /**
     * Red bold text sets this destructive choice apart from the muted Cancel label below.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Color.Red, fontWeight = FontWeight.Bold)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = AppColors.muted)
    }

    internal val deleteStatusUpdateTitle: @Composable () -> Unit = {
        Text("Delete Status Update?", color = AppColors.text, fontWeight = FontWeight.Bold)
    }

    internal val deleteStatusWarningText: @Composable () -> Unit = {
        Text(
            "This status will be deleted from your device and revoked from all contacts' devices immediately.",
            color = AppColors.muted
        )
    }

    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list item.
     */
    internal val noViewsYetText: @Composable LazyItemScope.() -> Unit = {
        Text("No views yet", modifier = Modifier.padding(20.dp))
    }
}
