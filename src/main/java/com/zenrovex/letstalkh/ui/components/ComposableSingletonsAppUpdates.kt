/*
 * Shared button labels for an app-update prompt; each resolves its text through stringResource
 * during composition, so it follows the locale's resources.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zenrovex.letstalkh.R

internal val openUpdateButtonText: @Composable RowScope.() -> Unit =
  {
    Text(stringResource(R.string.app_update_open))
  }

internal val laterUpdateButtonText: @Composable RowScope.() -> Unit =
  {
    Text(stringResource(R.string.app_update_later))
  }
