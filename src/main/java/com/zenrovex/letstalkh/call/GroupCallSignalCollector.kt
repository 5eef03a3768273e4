/*
 * Feeds each authenticated group signal to the manager and turns any failure other than
 * cancellation into an error on the session.
 */
package com.zenrovex.letstalkh.call

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private class GroupCallSignalCollector(
    private val manager: GroupCallManager
) : FlowCollector<AuthenticatedGroupCallSignal> {
    override suspend fun emit(value: AuthenticatedGroupCallSignal) {
        try {
            manager.receive(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            manager._session.value = manager._session.value?.copy(
                error = "Group connection failed. Leave and retry."
            )
        }
    }
}
