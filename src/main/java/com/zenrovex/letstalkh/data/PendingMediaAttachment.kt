/*
 * Describes a media attachment by URI, name, MIME type, size and kind. Only image and video types
 * report canCaption.
 */
package com.zenrovex.letstalkh.data

import android.net.Uri

data class PendingMediaAttachment(
	val uri: Uri,
	val fileName: String,
	val mimeType: String,
	val sizeBytes: Long,
	val kind: String,
	val caption: String? = null
) {
	val canCaption: Boolean get() = mimeType.startsWith("image/") || mimeType.startsWith("video/")
}
