/*
 * Wraps the view model's voice preview refresh as a suspend function object from attachment
 * metadata to a nullable Uri.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

class ChatBubbleRefreshVoicePreviewRef(
    private val receiver: ChatViewModel,
) : suspend (MediaAttachmentMetadata) -> Uri? {
    override suspend fun invoke(metadata: MediaAttachmentMetadata): Uri? =
        receiver.refreshVoicePreview(metadata)
}
