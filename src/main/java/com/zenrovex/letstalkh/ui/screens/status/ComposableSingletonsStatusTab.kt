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

/**
 * Each property holds a composable lambda that captures no state, so one instance is shared across
 * every recomposition instead of being allocated on each call.
 */
internal object ComposableSingletonsStatusTab {
    internal val `lambda$-355355125`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Status Options", tint = AppColors.muted)
    }
    internal val `lambda$-1625349118`: @Composable () -> Unit = {
        Text(text = "View Status")
    }
    /**
     * A null contentDescription keeps the icon out of accessibility output; among these icons,
     * only the options icon carries a label.
     */
    internal val `lambda$-637233057`: @Composable () -> Unit = {
        Icon(Icons.Default.Visibility, contentDescription = null)
    }
    internal val `lambda$285712427`: @Composable () -> Unit = {
        Text(text = "Add Status Update")
    }
    internal val `lambda$677474632`: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }
    internal val `lambda$-62915190`: @Composable () -> Unit = {
        Text(text = "Delete Status", color = Color.Red)
    }
    internal val `lambda$328847015`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, tint = Color.Red)
    }
    /**
     * The RowScope receiver means this fits only slots that lay out their content in a Row, such
     * as button content.
     */
    internal val `lambda$-1961084515`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Color.Red, fontWeight = FontWeight.Bold)
    }
    internal val `lambda$-467900197`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = AppColors.muted)
    }
    /**
     * The LazyItemScope receiver limits this header to use inside a lazy list item.
     */
    internal val `lambda$58151775`: @Composable LazyItemScope.() -> Unit = {
        Text("Recent Status", modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), color = AppColors.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val `lambda$111723126`: @Composable () -> Unit = {
        Text("Delete Status Update?", color = AppColors.text, fontWeight = FontWeight.Bold)
    }
    internal val `lambda$-1289168363`: @Composable () -> Unit = {
        Text("This status update will be deleted from your device and revoked from all contacts immediately.", color = AppColors.muted)
    }
}
