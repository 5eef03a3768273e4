/*
 * Copies each emitted message, null included, unchanged into the produce-state holder, so it
 * mirrors the flow's latest value.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.ProduceStateScope
import com.zenrovex.letstalkh.data.MessageEntity
import kotlinx.coroutines.flow.FlowCollector

private class ChatToolSelectedCollector(
    private val scope: ProduceStateScope<MessageEntity?>
) : FlowCollector<MessageEntity?> {
    override suspend fun emit(value: MessageEntity?) {
        scope.value = value
    }
}
