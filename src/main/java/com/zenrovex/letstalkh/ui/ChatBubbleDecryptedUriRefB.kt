/*
 * Exposes the view model's decrypted media lookup as a suspend function value, passing metadata
 * through and returning the nullable Uri unchanged.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

class ChatBubbleDecryptedUriRefB(
    private val receiver: ChatViewModel,
) : suspend (MediaAttachmentMetadata) -> Uri? {
    override suspend fun invoke(metadata: MediaAttachmentMetadata): Uri? =
        receiver.getDecryptedMediaUri(metadata)
}
