/*
 * Prepares translation for the active peer's chat each time the Long flow emits, ignoring the
 * emitted value itself.
 */
package com.zenrovex.letstalkh.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PeerTranslationCollector<T>(
    private val viewModel: ChatViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.repository.prepareChatTranslation(viewModel.activePeerId)
    }
}
