/*
 * A private copy of the share callback builder that captures the same four values and forwards
 * them to share when invoked.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private fun contactQrScreenShareNestedAction(
    scope: CoroutineScope,
    context: Context,
    state: ContactCodeState,
    noticeState: MutableState<String>,
): () -> Unit = {
    share(scope, context, state, noticeState)
}
