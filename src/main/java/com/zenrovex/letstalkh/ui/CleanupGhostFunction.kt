/*
 * Binds the view model's cleanupGhost as a plain callback taking one message.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.MessageEntity

internal fun cleanupGhostFunction(viewModel: ChatViewModel): (MessageEntity) -> Unit {
    return viewModel::cleanupGhost
}
