/*
 * A cold flow that collects the source map flow again on every collection and narrows each map to
 * one key's download progress through ChatBubbleDownloadProgressCollector.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.MediaSendProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatBubbleDownloadProgressFlow(
    private val source: Flow<Map<String, Float>>,
    private val key: String,
) : Flow<MediaSendProgress?> {
    override suspend fun collect(collector: FlowCollector<MediaSendProgress?>) {
        source.collect(ChatBubbleDownloadProgressCollector(collector, key))
    }
}
