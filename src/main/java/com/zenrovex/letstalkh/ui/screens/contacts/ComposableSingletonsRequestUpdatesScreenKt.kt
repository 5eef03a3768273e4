/*
 * Holds reusable composable lambdas for a request-updates screen: placeholder text, white back and
 * search icons, and an empty slot. Each is built once as an object property, so callers share the
 * same instance.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable content for the request updates screen's search bar and top bar.
internal object `ComposableSingletons$RequestUpdatesScreenKt` {
   val searchRequestsPlaceholder: @Composable () -> Unit = {
      Text("Search requests")
   }

   /**
    * The tint is fixed white regardless of theme, and contentDescription supplies the
    * screen-reader label.
    */
   val backIcon: @Composable () -> Unit = {
      Icon(
         Icons.AutoMirrored.Filled.ArrowBack,
         contentDescription = "Back",
         tint = Color.White
      )
   }

   val searchIcon: @Composable () -> Unit = {
      Icon(
         Icons.Default.Search,
         contentDescription = "Search",
         tint = Color.White
      )
   }

   /**
    * Emits nothing, so passing it as a slot leaves that slot blank.
    */
   val noDivider: @Composable () -> Unit = {
   }
}
