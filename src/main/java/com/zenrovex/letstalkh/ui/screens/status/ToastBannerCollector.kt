/*
 * Shows each collected message in a banner state for 3.5 seconds, then clears it to null.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ToastBannerCollector(
    private val toastBannerMessage: MutableState<String?>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toastBannerMessage.value = value
        // Because emit suspends here, the next message reaches this collector only after the
        // current one is cleared.
        delay(3500)
        toastBannerMessage.value = null
    }
}
