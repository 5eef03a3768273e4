/*
 * Synthesizes a voice file from the message text with the local peer ID as pack, then records its
 * URI on that message.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity

private suspend fun ChatRepository.generateOutboundVoice(
    actualMessage: String,
    localPeerId: String,
    entity: MessageEntity
) {
    val generatedUri = talkAndFlipEngine.synthesizeTextToVoiceFile(
        text = actualMessage,
        packId = localPeerId
    )
    // A null URI leaves the stored message unchanged.
    generatedUri?.let {
        messageDao.updateGeneratedVoiceUri(entity.messageId, it)
    }
}
