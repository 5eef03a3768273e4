package com.zenrovex.letstalkh.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.zenrovex.letstalkh.data.PendingMediaAttachment

/**
 * A picked, captured or shared file as an attachment draft: its name and size as the content
 * resolver reports them, its MIME type from the resolver or else the name's extension, and
 * [source] ("gallery", "camera", "file" or "audio") as its kind.
 */
fun mediaAttachmentFromUri(context: Context, uri: Uri, source: String): PendingMediaAttachment {
    val resolver = context.contentResolver
    var name: String? = null
    var size = -1L
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { row ->
            if (row.moveToFirst()) {
                name = row.getString(0)
                if (!row.isNull(1)) size = row.getLong(1)
            }
        }
    }
    val fileName = name?.takeIf(String::isNotBlank) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"
    // A file:// URI has no provider to ask, so its length is read from the file.
    if (size < 0) size = uri.path?.takeIf { uri.scheme == "file" }?.let { java.io.File(it).length() } ?: 0L
    val mimeType = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    return PendingMediaAttachment(uri, fileName, mimeType, size, source)
}
