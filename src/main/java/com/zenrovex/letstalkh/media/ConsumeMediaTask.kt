/*
 * Asks the server to consume an uploaded asset by id and deletion token, returning the response as
 * a Result so thrown exceptions become failures.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaUploadResponse
import retrofit2.Response

private class ConsumeMediaTask(
    private val engine: MediaUploadEngine,
    private val asset: MediaUploadResponse,
    private val uploaded: MediaAttachmentMetadata
) {
    suspend operator fun invoke(): Result<Response<Unit>> {
        return runCatching {
            // A null deletion token is still sent, as an empty delete_token value.
            engine.api.consumeMedia(
                asset.asset_id,
                mapOf("delete_token" to (uploaded.deletionToken.orEmpty()))
            )
        }
    }
}
