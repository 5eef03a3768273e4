/*
 * Supplies the continue button's label as a composable with a RowScope receiver, so it can serve
 * as a button's row content, showing the localized string at 16sp semibold.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R

/**
 * Because the lambda is an object property, it is built once and every caller gets the same
 * instance.
 */
internal object ComposableSingletonsSelectLanguageScreenKt {
  /** Label content of the continue button. */
  val continueButtonText: @Composable RowScope.() -> Unit = {
    Text(
            text = stringResource(R.string.continue_btn),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
    )
  }
}
