package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

private val newBroadcastBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}

private val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, "Search", tint = Color.White)
}

private val searchContactsPlaceholderText: @Composable () -> Unit = { Text("Search contacts...") }

/**
 * A null content description marks the icon as decorative, so screen readers announce only the
 * placeholder text.
 */
private val searchContactsPlaceholderIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null, tint = AppColors.muted)
}

/**
 * With no tint given, Icon falls back to LocalContentColor and takes the colour of its enclosing
 * component.
 */
private val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Clear")
}

/**
 * The LazyItemScope receiver lets this be passed directly to a lazy list item. Both headers share
 * padding and style so the sections line up.
 */
private val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Favourites",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = AppColors.muted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

private val contactsOnLetsTalkhHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Contacts on LetsTalkh",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = AppColors.muted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
