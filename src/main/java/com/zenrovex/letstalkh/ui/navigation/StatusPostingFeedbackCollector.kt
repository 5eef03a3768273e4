/*
 * Shows each string emitted into this collector as a long Toast on the given context; emit needs a
 * Looper thread such as main.
 */
package com.zenrovex.letstalkh.ui.navigation

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class StatusPostingFeedbackCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_LONG,
        ).show()
    }
}
