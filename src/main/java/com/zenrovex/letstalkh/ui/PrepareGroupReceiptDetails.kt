/*
 * Asks the view model to prepare group receipt details for the chosen message's id.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.MessageEntity

private suspend fun prepareGroupReceiptDetails(
    viewModel: ChatViewModel,
    actionMessage: MessageEntity
) {
    viewModel.prepareGroupReceiptDetails(actionMessage.messageId)
}
