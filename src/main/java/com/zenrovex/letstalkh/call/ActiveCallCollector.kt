/*
 * Leaves the current group session when an emitted call info is present and not in the ENDED
 * state.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveCallCollector(
    private val manager: GroupCallManager
) : FlowCollector<ActiveCallInfo?> {
    override suspend fun emit(value: ActiveCallInfo?) {
        if (value != null && value.state != CallState.ENDED && manager._session.value != null) manager.leave()
    }
}
