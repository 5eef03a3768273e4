/*
 * Forwards all emissions of a message search for the active peer, using the pair's optional text
 * and date.
 */
package com.zenrovex.letstalkh.ui

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun ChatViewModel.emitMessagesFor(collector: FlowCollector<Any?>, pair: Pair<String?, LocalDate?>) {
    collector.emitAll(repository.searchMessages(activePeerId, pair.first, pair.second))
}
