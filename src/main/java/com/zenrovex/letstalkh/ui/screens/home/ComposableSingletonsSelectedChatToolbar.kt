/*
 * Defines top-level composable lambdas that can be passed wherever a `@Composable () -> Unit` slot
 * is expected; as top-level vals each is created once and reused on every recomposition. The five
 * icon lambdas draw Material filled icons and read LocalContentColor.current at composition time,
 * so their tint follows whatever content color the enclosing composable provides. The four text
 * lambdas instead fix their color to AppColors.text and share one 13.sp ChatFlowFont style.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * contentDescription is the text accessibility services announce for this icon.
 */
internal val pinChatIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.PushPin,
        contentDescription = "Pin chat",
        tint = LocalContentColor.current
    )
}

/**
 * Tint is read inside the lambda, so this one instance renders in a different color under a
 * different LocalContentColor provider.
 */
internal val muteChatIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.VolumeOff,
        contentDescription = "Mute chat",
        tint = LocalContentColor.current
    )
}

internal val moveToTrashIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Move to trash",
        tint = LocalContentColor.current
    )
}

internal val archiveChatIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Archive,
        contentDescription = "Archive chat",
        tint = LocalContentColor.current
    )
}

/**
 * MoreVert draws the vertical three-dot glyph, but its description announces chat settings rather
 * than a generic menu.
 */
internal val chatSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = "Chat settings",
        tint = LocalContentColor.current
    )
}

/**
 * An explicit 0.sp letterSpacing replaces whatever spacing the theme's text style would supply.
 * 13.sp and ChatFlowFont are repeated in each menu label below, so change them together.
 */
internal val markAsUnreadText: @Composable () -> Unit = {
    Text(
        text = "Mark as unread",
        color = AppColors.text,
        fontSize = 13.sp,
        fontFamily = ChatFlowFont,
        letterSpacing = 0.sp
    )
}

/**
 * Same style as markAsUnreadText; only the string differs.
 */
internal val selectAllText: @Composable () -> Unit = {
    Text(
        text = "Select all",
        color = AppColors.text,
        fontSize = 13.sp,
        fontFamily = ChatFlowFont,
        letterSpacing = 0.sp
    )
}

/**
 * The explicit AppColors.text color means this label ignores LocalContentColor, unlike the icons,
 * so a container that changes its content color will not recolor it.
 */
internal val hideChatText: @Composable () -> Unit = {
    Text(
        text = "Hide Chat",
        color = AppColors.text,
        fontSize = 13.sp,
        fontFamily = ChatFlowFont,
        letterSpacing = 0.sp
    )
}

/**
 * The English string is hard-coded, so editing it changes the label everywhere this lambda is
 * passed.
 */
internal val addChatShortcutText: @Composable () -> Unit = {
    Text(
        text = "Add chat shortcut",
        color = AppColors.text,
        fontSize = 13.sp,
        fontFamily = ChatFlowFont,
        letterSpacing = 0.sp
    )
}
