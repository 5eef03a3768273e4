package com.zenrovex.letstalkh.data.status

import kotlinx.coroutines.flow.FlowCollector

// Maps the own status entity to its decoded viewer list; any other entity yields an empty list.
class ViewersMapCollector(
    private val downstream: FlowCollector<List<StatusViewer>>
) : FlowCollector<StatusEntity?> {
    /**
     * Emits exactly once per upstream value, so a null entity still reaches downstream as an empty
     * list.
     */
    override suspend fun emit(value: StatusEntity?) {
        downstream.emit(
            if (value?.userId == "MY_STATUS") {
                StatusEngagement.decode(value.engagementJson)
            } else emptyList()
        )
    }
}
