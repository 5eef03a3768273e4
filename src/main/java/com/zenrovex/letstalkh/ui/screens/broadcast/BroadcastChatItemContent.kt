/*
 * Builds the lazy-list item renderer for a broadcast thread. For each index it takes a message
 * from the list and looks up send progress under the tags that BroadcastDelivery.children returns
 * for the message's forwardedFrom value. It then draws a BroadcastBubble wired to the view model's
 * preview, refresh-preview and retry calls. Opening an attachment writes it into the shared
 * preview state.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.broadcast.BroadcastDelivery
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback

internal fun BroadcastChatItemContent(
    items: List<MessageEntity>,
    viewModel: BroadcastChatViewModel,
    voicePlayback: ChatVoicePlayback,
    progressDelegate: State<Map<String, MediaSendProgress>>,
    previewDelegate: MutableState<MediaAttachmentMetadata?>
): @Composable LazyItemScope.(Int) -> Unit {
    // The progress state is read inside the item lambda, so each item picks up changes to the
    // progress map.
    return { index ->
        val progressMap by progressDelegate
        val item = items[index]

        // Find progress from any child message (use the first available one)
        // Check all children for progress and use the first found.
        val childrenProgress = BroadcastDelivery.children(item.forwardedFrom).mapNotNull { childTag ->
            progressMap[childTag]
        }
        // Null when no child tag has an entry in the progress map, so the bubble gets no progress.
        val progress = childrenProgress.firstOrNull()

        BroadcastBubble(
            item,
            progress,
            viewModel::preview,
            viewModel::refreshPreview,
            { previewDelegate.value = it },
            voicePlayback,
            { viewModel.retry(item.messageId) }
        )
    }
}
