/*
 * Wraps share in a no-argument callback for a button, passing the scope, context, code state and
 * notice holder through unchanged.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun contactQrScreenShareAction(
    scope: CoroutineScope,
    context: Context,
    state: ContactCodeState,
    noticeState: MutableState<String>,
): () -> Unit = {
    share(scope, context, state, noticeState)
}
