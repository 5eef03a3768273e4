/*
 * Refreshes the reply-target state with each message a flow emits, but only while that state still
 * holds the message with the given id.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity
import kotlinx.coroutines.flow.FlowCollector

class ChatScreenReplyMessageCollector(
    private val id: String,
    private val replyToMessage: MutableState<MessageEntity>,
) : FlowCollector<MessageEntity> {
    override suspend fun emit(value: MessageEntity) {
            val entity1: MessageEntity? = replyToMessage.value
            // Once the state points at a message with a different id, later emissions leave it
            // untouched rather than overwriting it.
            if (entity1?.messageId == id) {
                replyToMessage.value = value
            }
    }
}
