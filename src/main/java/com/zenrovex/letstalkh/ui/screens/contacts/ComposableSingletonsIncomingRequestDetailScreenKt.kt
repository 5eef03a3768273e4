package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Lambdas capture no state, so one shared instance serves every recomposition.
 */
object `ComposableSingletons$IncomingRequestDetailScreenKt` {
  internal val `lambda$-433350086`: @Composable () -> Unit = {
    Text("Request details", color = Color.White)
  }
  internal val `lambda$987635098`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }
  /**
   * RowScope receiver lets this be passed directly as button content.
   */
  internal val `lambda$647009438`: @Composable RowScope.() -> Unit = {
    Text("Decline")
  }
}
