package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas held as fields are built once, so each use passes the same instance instead
 * of allocating a new lambda on every recomposition.
 */
object ChatMenusKt {
    val OptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Options",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    val MoreText: @Composable () -> Unit = { Text("More", style = messageTextStyle(14)) }

    /**
     * A null contentDescription marks the arrow as decorative, so accessibility services skip it.
     */
    val ArrowRightIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowRight, null) }

    val MoreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "More", tint = Color.White) }

    val DownloadText: @Composable () -> Unit = { Text("Download", style = messageTextStyle(12)) }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    val CancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White, style = messageTextStyle(12)) }

    val MessageDetailsTitle: @Composable () -> Unit = { Text(text = "Message details") }

    val DoneTextButton: @Composable RowScope.() -> Unit = { Text("Done") }

    val ChooseImageButton: @Composable RowScope.() -> Unit = { Text("Choose image") }

    val DefaultWallpaperButton: @Composable RowScope.() -> Unit = { Text("Use default wallpaper") }
}
