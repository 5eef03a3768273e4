/*
 * Returns a click action that picks the recipient, moves to the schedule phase and clears any
 * error.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState

internal fun selectRecipient(
    person: FutureRecipient,
    recipientId: MutableState<String>,
    phase: MutableState<String>,
    error: MutableState<String?>,
): () -> Unit = {
    recipientId.value = person.id
    phase.value = "schedule"
    error.value = null
}
