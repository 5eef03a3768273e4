/*
 * Synthesizes a voice file from the message text with the group ID as pack, then records its URI
 * on that message.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity

private suspend fun ChatRepository.generateInboundVoice(
    actualMessage: String,
    groupId: String,
    entity: MessageEntity
) {
    val generatedUri = talkAndFlipEngine.synthesizeTextToVoiceFile(
        text = actualMessage,
        packId = groupId
    )
    // A null URI leaves the stored message unchanged.
    generatedUri?.let {
        messageDao.updateGeneratedVoiceUri(entity.messageId, it)
    }
}
