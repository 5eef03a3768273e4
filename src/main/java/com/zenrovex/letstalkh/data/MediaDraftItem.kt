/*
 * Describes one attachment queued for sending, with optional encrypted path, metadata and caption.
 */
package com.zenrovex.letstalkh.data

import java.util.UUID

/**
 * Each instance built without an explicit uploadId gets a fresh random UUID string.
 */
data class MediaDraftItem(
    val source: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val kind: String,
    val uploadId: String = UUID.randomUUID().toString(),
    val encryptedPath: String? = null,
    val metadata: MediaAttachmentMetadata? = null,
    val safetyVersion: Int = 0,
    val caption: String? = null
)
