/*
 * Holds fixed composable lambdas for a status screen: an options icon, menu labels and icons for
 * viewing, adding and deleting a status, dialog button labels, a list header, and a
 * delete-confirmation title and warning. Each lambda is created once as a property of a singleton
 * object, so every caller reuses the same instance rather than building a new lambda on each
 * recomposition. None takes parameters, and the receiver types only let a lambda be passed where
 * RowScope or LazyItemScope content is expected.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

internal object ComposableSingletonsStatusTab {
    /**
     * Tinted with the shared muted theme color, and the only icon here with a content description
     * that screen readers can announce.
     */
    internal val statusOptionsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Status Options", tint = AppColors.muted)
    }
    internal val viewStatusMenuText: @Composable () -> Unit = {
        Text(text = "View Status")
    }
    /**
     * A null content description marks this and the other menu icons as decorative, so screen
     * readers skip them.
     */
    internal val viewStatusIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Visibility, contentDescription = null)
    }
    internal val addStatusUpdateMenuText: @Composable () -> Unit = {
        Text(text = "Add Status Update")
    }
    internal val addStatusUpdateIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }
    /**
     * The delete text and icon use hard-coded red instead of a theme color.
     */
    internal val deleteStatusMenuText: @Composable () -> Unit = {
        Text(text = "Delete Status", color = Color.Red)
    }
    internal val deleteStatusIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, tint = Color.Red)
    }
    /**
     * The RowScope receiver lets this and the next lambda fill slots whose content is laid out
     * inside a Row.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Color.Red, fontWeight = FontWeight.Bold)
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = AppColors.muted)
    }
    /**
     * The LazyItemScope receiver lets this header be emitted as an item of a lazy list.
     */
    internal val recentStatusHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Recent Status", modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), color = AppColors.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val deleteStatusUpdateTitle: @Composable () -> Unit = {
        Text("Delete Status Update?", color = AppColors.text, fontWeight = FontWeight.Bold)
    }
    internal val deleteStatusUpdateWarningText: @Composable () -> Unit = {
        Text("This status update will be deleted from your device and revoked from all contacts immediately.", color = AppColors.muted)
    }
}
