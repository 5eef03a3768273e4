/*
 * Turns a stream of nullable status entities into viewer lists by wrapping each downstream
 * collector in ViewersMapCollector.
 */
package com.zenrovex.letstalkh.data.status

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ViewersMapFlow(
    private val upstream: Flow<StatusEntity?>
) : Flow<List<StatusViewer>> {

    override suspend fun collect(collector: FlowCollector<List<StatusViewer>>) {
        upstream.collect(ViewersMapCollector(collector))
    }
}
