/*
 * Filters each emitted batch down to the messages that may be exported. It then emits them in the
 * order of the requested ids, silently dropping ids that have no surviving row.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy

import kotlinx.coroutines.flow.FlowCollector

internal class ExportableMessagesCollector(
    private val downstream: FlowCollector<List<MessageEntity>>,
    private val ids: List<String>,
    private val aliases: List<String>
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // The clock is read once per batch, so an expiry that passes later only takes effect at
        // the next emission.
        val now = System.currentTimeMillis()
        val byId = value
            .filter {
                // A message survives only if it belongs to an alias, is neither deleted nor
                // scheduled, passes canExport, and has no expiry or one strictly after now; an
                // expiry equal to now is dropped.
                it.peerId in aliases &&
                    it.deletedAt == null &&
                    it.scheduledAt == null &&
                    MessagePrivacy.canExport(it) &&
                    (it.expiresAtTimestamp == null || it.expiresAtTimestamp > now)
            }
            .associateBy { it.messageId }
        // Keep the order of the requested ids.
        downstream.emit(ids.mapNotNull { byId[it] })
    }
}
