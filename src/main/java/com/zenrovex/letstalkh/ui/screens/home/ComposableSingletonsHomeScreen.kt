/*
 * Holds fixed composable lambdas for the home screen: a search placeholder, white top-bar icons,
 * menu item labels, chat-list section headers and a notes subtitle. Each lambda is stored in a
 * top-level val, so a single instance exists and is handed to other composables as slot content
 * rather than rebuilt on every recomposition. The lambdas read only resources and theme constants,
 * share no state and need no particular call order.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The text is drawn at 70% alpha so it reads as a hint rather than entered text.
 */
internal val searchChatsPlaceholder: @Composable () -> Unit = {
    Text(
        stringResource(R.string.search_chats),
        color = Color.White.copy(alpha = 0.7f)
    )
}

/**
 * The content description is a fixed English literal, not a string resource, so screen readers
 * announce it in English under every locale.
 */
internal val backToChatsIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Back to chats",
        tint = Color.White
    )
}

internal val closeSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        "Close Search",
        tint = Color.White
    )
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        "Search",
        tint = Color.White
    )
}

internal val menuIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.MoreVert,
        "Menu",
        tint = Color.White
    )
}

/**
 * Unlike settingsText, this label is a literal and is not translated.
 */
internal val clearCallLogText: @Composable () -> Unit = {
    Text("Clear Call log")
}

internal val settingsText: @Composable () -> Unit = {
    Text(stringResource(R.string.home_settings))
}

internal val archivedText: @Composable () -> Unit = {
    Text("Archived")
}

/**
 * A null content description makes accessibility services treat the icon as decorative, so the
 * item's text must carry its meaning.
 */
internal val archiveIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Archive,
        null
    )
}

/**
 * The LazyItemScope receiver lets this lambda be passed directly as the content of a lazy list
 * item.
 */
internal val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF9C4))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The star is part of the string literal, not a separate Icon.
        Text(
            "⭐ FAVOURITES",
            color = Color(0xFFF57F17),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Unlike favouritesHeader, this header has no background row and pads only the text.
 */
internal val allMessagesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "ALL MESSAGES",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AppColors.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * With maxLines set to 1 and Ellipsis overflow, text wider than the slot is cut to one line ending
 * in "…".
 */
internal val notesSubtitle: @Composable () -> Unit = {
    Text(
        "You can organize & save notes for yourself",
        color = AppColors.muted,
        fontSize = 10.sp,
        fontStyle = FontStyle.Italic,
        fontFamily = ChatFlowFont,
        lineHeight = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
