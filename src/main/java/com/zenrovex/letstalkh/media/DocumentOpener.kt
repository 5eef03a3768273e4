/*
 * Builds and launches an ACTION_VIEW intent that hands a received document to another app.
 * viewIntent turns the source into a shareable content URI, labels it with a type from mimeType
 * and grants read access to it. open starts the intent and turns a missing viewer into an
 * IllegalStateException carrying a message for the user.
 */
package com.zenrovex.letstalkh.media

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

object DocumentOpener {
    /**
     * Errors raised by viewIntent, such as an unsupported scheme, propagate unchanged; only the
     * missing-viewer case is rewrapped.
     */
    fun open(context: Context, source: Uri, fileName: String, declaredType: String?) {
        try {
            context.startActivity(viewIntent(context, source, fileName, declaredType))
        } catch (error: ActivityNotFoundException) {
            throw IllegalStateException("Install a document viewer that supports this file type, then tap the attachment again. You can also save it using Download in the message menu.", error)
        }
    }

    internal fun viewIntent(context: Context, source: Uri, fileName: String, declaredType: String?): Intent {
        // content URIs are passed as they are. file URIs are wrapped by FileProvider under the
        // package name plus .fileprovider, with the display name cut after the last / or \, so
        // "a/b\c.pdf" becomes "c.pdf". Any other scheme, including a remote one, is refused.
        val shareUri = when (source.scheme) {
            "content" -> source
            "file" -> FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(requireNotNull(source.path)),
                fileName.substringAfterLast('/').substringAfterLast('\\'),
            )
            else -> throw IllegalStateException("Download and decrypt this document before opening it.")
        }
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(shareUri, DocumentOpener.mimeType(fileName, declaredType))
        // The ClipData together with the read-grant flag gives the receiving app temporary read
        // access to shareUri.
        view.setClipData(ClipData.newRawUri(fileName, shareUri))
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return view
    }

    fun mimeType(fileName: String, declaredType: String?): String {
        // Takes the text after the last dot and lowercases it; with no dot the extension is empty
        // and the else branch decides. For example, "Report.DOCX" gives "docx", while "notes.bin"
        // declared as application/octet-stream skips that generic type and falls to MimeTypeMap,
        // then to application/octet-stream.
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Known document extensions map to fixed types before the declared type
        // or MimeTypeMap is consulted.
        return when (extension) {
            "pdf" -> "application/pdf"
            "rtf" -> "application/rtf"
            "txt", "log", "md" -> "text/plain"
            "csv" -> "text/csv"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "odt" -> "application/vnd.oasis.opendocument.text"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pps" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "odp" -> "application/vnd.oasis.opendocument.presentation"
            "zip" -> "application/zip"
            else -> declaredType?.takeUnless { it.isBlank() || it == "application/octet-stream" }
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: "application/octet-stream"
        }
    }
}
