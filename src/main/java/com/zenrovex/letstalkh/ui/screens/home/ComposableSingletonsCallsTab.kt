/*
 * Holds fixed Compose content as top-level lambda values, so each one is created once and the same
 * instance is reused rather than rebuilt on each recomposition. Two are LazyItemScope extensions,
 * so they run as item bodies inside a lazy list, and they share one padding, weight, size and
 * muted colour as section headers. The rest are plain slot lambdas: a text label, a badged phone
 * icon, a search-contacts text and a search icon. None hold state or take input, so they can be
 * used in any order.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Styled the same as callLogsHeader, so a style change made to one should also be made to the
 * other.
 */
internal val callsTabFavouritesHeader: @Composable LazyItemScope.() -> kotlin.Unit = {
    Text("Favourites", modifier = Modifier .padding(horizontal = 16 .dp , vertical = 12 .dp ), fontWeight = FontWeight.SemiBold , fontSize = 14 .sp , color = AppColors. muted)
}

internal val callLogsHeader: @Composable LazyItemScope.() -> kotlin.Unit = {
    Text("Call Logs", modifier = Modifier .padding(horizontal = 16 .dp , vertical = 12 .dp ), fontWeight = FontWeight.SemiBold , fontSize = 14 .sp , color = AppColors. muted)
}

internal val allCallsText: @Composable () -> kotlin.Unit = {
    Text("All calls")
}

// Phone icon with a small "+" badge in its top-right corner
internal val newCallIcon: @Composable () -> kotlin.Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(imageVector = Icons.Default.Phone, contentDescription = "New Call", modifier = Modifier.size(26 .dp ), tint = Color.White)
        // Offset moves only where the badge is drawn, not the Box's size. Centred in the 26dp Box,
        // its top-left sits at 7dp,7dp, and the shift moves it to 13dp,1dp, which keeps it just
        // inside the top-right corner. The null description leaves "New Call" as the only label
        // read by accessibility services.
        Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(12 .dp ).offset(x = 6 .dp , y = (-6).dp ), tint = Color.White)
    }
}

internal val searchContactsPlaceholder: @Composable () -> kotlin.Unit = {
    Text("Search contacts")
}

/**
 * The description is null, so accessibility services skip this icon.
 */
internal val searchLeadingIcon: @Composable () -> kotlin.Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}
