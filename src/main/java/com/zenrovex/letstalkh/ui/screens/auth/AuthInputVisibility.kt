package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.delay

/**
 * Keeps an auth screen's text field on screen while the keyboard is up.
 *
 * Whenever the field is focused, or the IME inset changes while it is focused, this modifier
 * asks to be brought into view after a short delay.
 */
internal fun Modifier.authKeepVisible(): Modifier = composed {
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // The effect restarts when either key changes and cancels any pending request.
    LaunchedEffect(focused, imeBottom) {
        if (!focused) return@LaunchedEffect
        // A key change within 100 ms cancels this wait, so only the latest inset triggers
        // scrolling.
        delay(100)
        bringIntoViewRequester.bringIntoView()
    }

    // bringIntoView acts on the node this requester is attached to.
    this
        .bringIntoViewRequester(bringIntoViewRequester)
        .onFocusChanged { state -> focused = state.isFocused }
}
