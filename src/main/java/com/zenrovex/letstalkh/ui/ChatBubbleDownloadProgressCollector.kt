/*
 * Converts each emitted map of progress values into the download progress for a single key and
 * forwards it downstream.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.MediaSendProgress
import kotlinx.coroutines.flow.FlowCollector

class ChatBubbleDownloadProgressCollector(
    private val collector: FlowCollector<MediaSendProgress?>,
    private val key: String,
) : FlowCollector<Map<String, Float>> {
    override suspend fun emit(value: Map<String, Float>) {
            // For example, the map {"a" to 0.5f} with key "a" emits Downloading at 0.5, while with
            // key "b" it emits null.
            val progress = if (value.containsKey(key)) {
                MediaSendProgress("Downloading", value[key])
            } else {
                null
            }
            collector.emit(progress)
    }
}
