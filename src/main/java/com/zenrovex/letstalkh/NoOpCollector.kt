package com.zenrovex.letstalkh

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that discards every value.
 */
internal object NoOpCollector : FlowCollector<Unit> {
    /**
     * Completes without suspending, so collection runs only for the flow's side effects.
     */
    override suspend fun emit(value: Unit) = Unit
}
