/*
 * Suspending wrapper that moves keyboard focus to the given FocusRequester.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestEditFocus(focus: FocusRequester) {
    focus.requestFocus()
}
