/*
 * Holds fixed composable lambdas for a screen that clears call log entries by contact: white
 * toolbar icons, a search field placeholder and two section headers for a lazy list. Each val is
 * created once, so the same lambda is reused on every recomposition. The icons pass no size
 * modifier, so they take Icon's default size.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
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

object `ComposableSingletons$ClearCallLogContactsScreenKt` {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }

    /**
     * The back, search and delete icons are all tinted Color.White rather than a theme color.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Search",
            tint = Color.White,
        )
    }

    /**
     * The icon has no click handling of its own; any action on selected entries belongs to
     * whatever wraps it.
     */
    internal val deleteSelectedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete Selected",
            tint = Color.White,
        )
    }

    /**
     * No color or style is given, so it takes the text field's placeholder style.
     */
    internal val searchContactsPlaceholder: @Composable () -> Unit = {
        Text("Search contacts...")
    }

    /**
     * Both headers use identical padding, 14.sp size and SemiBold weight; changing one without the
     * other makes the sections look different.
     */
    internal val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Favourites",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = AppColors.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The LazyItemScope receiver means it can only be invoked inside a lazy list item.
     */
    internal val contactsOnLetsTalkhHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Contacts on LetsTalkh",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = AppColors.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
