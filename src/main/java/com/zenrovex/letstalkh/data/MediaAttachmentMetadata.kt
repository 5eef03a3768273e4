/*
 * Describes one media attachment: its location, file name, type, size and kind, plus optional
 * encryption, integrity, deletion, thumbnail and caption fields.
 */
package com.zenrovex.letstalkh.data

data class MediaAttachmentMetadata(
    val url: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val kind: String,
    val encryptionKeyHex: String? = null,
    val encryptionIvHex: String? = null,
    val sha256Hex: String? = null,
    val deletionToken: String? = null,
    val thumbnailBase64: String? = null,
    val encryptionVersion: Int = 1,
    val caption: String? = null,
)
