/*
 * Holds reusable composable lambdas for a trash-chats screen: white-tinted back, permanent-delete
 * and restore icons, a muted lock notice, a full-width banner that wraps that notice, two button
 * labels and a warning sentence. The banner calls the notice lambda, so any change to the notice's
 * padding, colors or text also changes the banner.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The string argument is the icon's content description, the label accessibility services read
 * out.
 */
internal val trashBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Back",
        tint = Color.White
    )
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        "Delete Forever",
        tint = Color.White
    )
}

internal val restoreIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Restore,
        "Restore",
        tint = Color.White
    )
}

internal val lockNotice: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon uses the same muted color as the text beside it, at 15.dp so it sits close to
        // the 12.sp line.
        Icon(
            Icons.Default.Lock,
            "Lock",
            tint = AppColors.muted,
            modifier = Modifier.size(15.dp)
        )
        // Keeps a 10.dp gap between the icon and the text.
        Spacer(Modifier.width(10.dp))
        Text(
            "Accidentally deleted a chat? No worries. Mistakes happen & we've got your back. Trash Chats keep it safe for the next 48 hours",
            color = AppColors.muted,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

internal val trashNoticeBanner: @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = AppColors.surface
    ) {
        // The banner adds only the surface color and full width; the padding comes from
        // lockNotice.
        lockNotice()
    }
}

/**
 * The RowScope receiver lets this be passed where a Row-scoped content slot, such as a Material3
 * button's content, is expected.
 */
internal val deleteForeverLabel: @Composable RowScope.() -> Unit = { Text("Delete Forever", color = Color.White) }

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
        color = AppColors.text
    )
}

/**
 * No color is set, so the text takes the ambient content color of wherever it is placed.
 */
internal val undoWarningText: @Composable () -> Unit = { Text("This action cannot be undone. All messages and media in these chats will be erased forever.") }
