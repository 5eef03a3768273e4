/*
 * Builds a no-argument callback that retries this message by its id.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.MessageEntity

private fun BroadcastChatViewModel.retryAction(message: MessageEntity):
        (() -> Unit) = { retry(message.messageId) }
