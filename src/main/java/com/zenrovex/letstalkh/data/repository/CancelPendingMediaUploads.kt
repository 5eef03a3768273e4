/*
 * Cancels each pending draft's upload through the media API, swallowing failures and closing any
 * error body.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MediaDraftItem

private suspend fun ChatRepository.cancelPendingMediaUploads(
    pending: List<MediaDraftItem>
) {
    pending.forEach { draft ->
        runCatching { mediaApi.cancelMediaUpload(draft.uploadId).errorBody()?.close() }
    }
}
