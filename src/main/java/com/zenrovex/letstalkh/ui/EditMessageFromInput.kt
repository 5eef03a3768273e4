/*
 * Forwards an edit of the chosen message's text to the view model, keyed by its message id.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.MessageEntity

internal suspend fun editMessageFromInput(
    viewModel: ChatViewModel,
    actionMessage: MessageEntity,
    lastVisibleMessage: Int?,
    text: String
) {
    viewModel.editMessage(
        actionMessage.messageId,
        text,
        lastVisibleMessage
    )
}
