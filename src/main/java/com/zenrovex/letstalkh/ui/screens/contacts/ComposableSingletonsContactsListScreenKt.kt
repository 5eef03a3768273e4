/*
 * Holds fixed pieces of the contacts list screen's UI as composable lambdas stored in vals of a
 * singleton object, so each lambda is built once and every use passes the same instance. None of
 * them takes parameters, so each draws the same content wherever it is placed. The header runs
 * with a LazyItemScope receiver so it can be emitted as a lazy-list item. The two button contents
 * run with a RowScope receiver, laying out an icon, an 8 dp spacer and a label side by side.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

object `ComposableSingletons$ContactsListScreenKt` {
  internal val nameOrPinPlaceholder: @Composable () -> Unit = {
    Text("Name or PIN")
  }
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
  }
  /**
   * Tinted white like the other icons here rather than taking the surrounding content color, so
   * the bar behind them has to contrast with white.
   */
  internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Clear search", tint = Color.White)
  }
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Search", tint = Color.White)
  }
  internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = "Menu", tint = Color.White)
  }
  /**
   * Uses the theme's labelMedium style in the muted app color, and pads 16 dp at start and top but
   * only 8 dp below, so the label sits nearer the items that follow than the content above.
   */
  internal val contactsOnLetsTalkhHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Contacts on LetsTalkh",
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
      color = AppColors.muted,
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.labelMedium
    )
  }
  /**
   * The icon has no content description because the label beside it already names the action, and
   * both use the accent color.
   */
  internal val copyInvitationLinkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.ContentCopy,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = AppColors.accent
    )
    Spacer(Modifier.width(8.dp))
    Text("Copy Invitation Link", color = AppColors.accent, fontWeight = FontWeight.SemiBold)
  }
  /**
   * Same icon, spacer and label layout as the copy button, but drawn white and bold rather than in
   * the accent color.
   */
  internal val shareInviteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Share,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
    Spacer(Modifier.width(8.dp))
    Text("Share Invite via...", color = Color.White, fontWeight = FontWeight.Bold)
  }
}
