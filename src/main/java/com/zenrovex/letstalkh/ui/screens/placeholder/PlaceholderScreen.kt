/*
 * Draws a bare page: a top row with a back arrow and the given title, and a notice centred in the
 * space below. The screen keeps no state, and the back arrow only calls onBack.
 */
package com.zenrovex.letstalkh.ui.screens.placeholder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A page the app links to but has not got: its title and "Under Development". */
@Composable
fun PlaceholderScreen(title: String, onBack: () -> Unit) {
    // statusBarsPadding keeps the top row below the system status bar.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, content = ComposableSingletonsPlaceholderScreenKt.backIcon)
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        }
        // In a Column, fillMaxSize here takes the height left under the top row, and centring on
        // both axes puts the notice in the middle of that space.
        Column(
            Modifier.fillMaxSize(),
            Arrangement.Center,
            Alignment.CenterHorizontally,
            ComposableSingletonsPlaceholderScreenKt.underDevelopmentText
        )
    }
}
