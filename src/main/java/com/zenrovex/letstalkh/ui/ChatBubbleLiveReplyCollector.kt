/*
 * Copies each message a flow emits into a Compose produceState scope, so the produced state holds
 * the most recently emitted message.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.ProduceStateScope
import com.zenrovex.letstalkh.data.MessageEntity
import kotlinx.coroutines.flow.FlowCollector

class ChatBubbleLiveReplyCollector(
    private val scope: ProduceStateScope<MessageEntity>,
) : FlowCollector<MessageEntity> {
    override suspend fun emit(value: MessageEntity) {
            scope.value = value
    }
}
