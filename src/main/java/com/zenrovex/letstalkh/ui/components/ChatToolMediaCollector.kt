/*
 * Feeds each emitted message list into a produce-state holder, keeping only messages that
 * MessagePrivacy.canExport accepts and whose type is exactly "MEDIA".
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.ProduceStateScope
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import kotlinx.coroutines.flow.FlowCollector

private class ChatToolMediaCollector(
    private val scope: ProduceStateScope<List<MessageEntity>>
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        scope.value = value.filter(MessagePrivacy::canExport)
            .filter { it.type == "MEDIA" }
    }
}
