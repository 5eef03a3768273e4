/*
 * Holds the fixed title, back icon and decline label of the incoming request detail screen, each
 * kept as one composable lambda in a singleton object so every use passes the same instance.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$IncomingRequestDetailScreenKt` {
  internal val requestDetailsTitle: @Composable () -> Unit = {
    Text("Request details", color = Color.White)
  }
  /**
   * Unlike the contacts list back icon, this one has a null content description, so accessibility
   * services announce nothing for it.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }
  /**
   * The RowScope receiver lets it fill a button's content slot directly, and with no color set it
   * takes the button's content color.
   */
  internal val declineButtonText: @Composable RowScope.() -> Unit = {
    Text("Decline")
  }
}
