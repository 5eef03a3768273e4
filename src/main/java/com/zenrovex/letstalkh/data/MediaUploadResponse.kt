/*
 * Holds one uploaded asset's id, URL, file details and size; the delete token defaults to null
 * when not given.
 */
package com.zenrovex.letstalkh.data

data class MediaUploadResponse(
    val asset_id: String,
    val url: String,
    val file_name: String,
    val mime_type: String,
    val size_bytes: Long,
    val delete_token: String? = null,
)
