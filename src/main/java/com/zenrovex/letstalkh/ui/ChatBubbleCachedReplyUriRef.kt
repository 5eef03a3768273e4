/*
 * Wraps the view model's cached reply media lookup as a suspend function object that takes
 * attachment metadata and returns a nullable Uri.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

class ChatBubbleCachedReplyUriRef(
    private val receiver: ChatViewModel,
) : suspend (MediaAttachmentMetadata) -> Uri? {
    override suspend fun invoke(metadata: MediaAttachmentMetadata): Uri? =
        receiver.getCachedReplyMediaUri(metadata)
}
