/*
 * Holds fixed button labels for an abuse-report dialog as top-level composable lambdas, each
 * created once and passed as a button's RowScope content slot; the labels are literal strings, not
 * string resources.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Private, so only code in this file can pass this label.
 */
private val cancelButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Cancel")
  }

internal val previewVerifiedMessageButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Preview verified message")
  }

internal val previewUpdatedMessageButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Preview updated message")
  }

internal val useStandardReportButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Use standard report")
  }

internal val removeScreenshotButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Remove screenshot")
  }

internal val checkReportStatusButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Check report status")
  }
