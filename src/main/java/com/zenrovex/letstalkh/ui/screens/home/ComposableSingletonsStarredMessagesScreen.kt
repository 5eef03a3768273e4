/*
 * Defines top-level composable lambdas for a title, a back icon and an unstar icon, each created
 * once. Their colors are fixed rather than read from LocalContentColor.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * With no font size given, the size comes from the ambient text style.
 */
internal val starredMessagesTitle: @Composable () -> Unit = {
    Text(
        text = "Starred Messages",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The AutoMirrored arrow flips in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * Icons.Default is Icons.Filled, drawn with a hard-coded hex tint.
 */
internal val unstarMessageIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = "Unstar message",
        tint = Color(0xFFF9A825)
    )
}
