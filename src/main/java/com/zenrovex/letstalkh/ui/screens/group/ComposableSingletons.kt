/*
 * Top-level composable lambdas supply the content for slots of Material 3 components on the group
 * screens: the search field, list section headers, app bar icons and text field placeholders. None
 * takes parameters or reads state, so each draws the same thing wherever it is placed. The two
 * header lambdas have LazyItemScope as receiver, so they can only run as item content inside a
 * lazy list.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Singleton instances of composable lambdas for performance optimization.
 * These are created once and reused across recompositions.
 */

internal val searchActionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Search",
        tint = Color.White
    )
}

/**
 * No colour is set here, so the text takes whatever placeholder colour the hosting text field
 * supplies.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search contacts...")
}

/**
 * A null content description keeps this decorative icon out of accessibility announcements.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null, tint = AppColors.muted)
}

/**
 * Without a tint, the icon follows the content colour of its container.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Clear")
}

/**
 * Uses the same padding and style as contactsHeader, so the two section titles line up.
 */
internal val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Favourites",
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        color = AppColors.muted,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}

internal val contactsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Contacts on LetsTalkh",
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        color = AppColors.muted,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Unlike the white back icons, this one has no tint and follows the container's content colour.
 */
internal val proceedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = "Proceed"
    )
}

internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * Identical to backIcon but a separate value, so a change to one leaves the other untouched.
 */
internal val groupInfoBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

internal val groupNamePlaceholder: @Composable () -> Unit = {
    Text("Group name", color = AppColors.muted)
}

internal val groupPurposePlaceholder: @Composable () -> Unit = {
    Text("Write the purpose of group", color = AppColors.muted)
}

/**
 * The icon is fixed at 24 dp, and its label lets screen readers announce it as Emoji.
 */
internal val emojiIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.SentimentSatisfied,
        contentDescription = "Emoji",
        modifier = Modifier.size(24.dp),
        tint = AppColors.muted
    )
}
