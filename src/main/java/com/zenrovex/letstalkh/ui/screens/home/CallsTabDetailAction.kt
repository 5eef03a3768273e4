/*
 * A no-argument action that hands one call log entry's peerId to the navigation callback.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.ui.screens.calls.CallLogDisplayItem

internal class CallsTabDetailAction(
    private val onNavigateToCallDetail: (String) -> Unit,
    private val log: CallLogDisplayItem,
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToCallDetail(log.peerId)
    }
}
