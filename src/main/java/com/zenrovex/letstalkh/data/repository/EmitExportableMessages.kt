/*
 * Streams the stored messages for the given ids into the collector, limited to the peer's thread
 * aliases.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun ChatRepository.emitExportableMessages(
    collector: FlowCollector<List<MessageEntity>>,
    ids: List<String>,
    peerId: String
) {
    // With no ids, the collector still receives one empty list and the database is not queried.
    if (ids.isEmpty()) {
        collector.emit(emptyList())
        return
    }
    val aliases = threadAliases(peerId)
    messageDao.observeMessages(ids)
        .collect(ExportableMessagesCollector(collector, ids, aliases))
}
