/*
 * Decodes a gallery image's QR on the IO dispatcher, then reports a fixed error on null or hands
 * the text to onScan.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanGalleryImage(context: Context, uri: Uri, decoding: MutableState<Boolean>, onError: (String) -> Unit, onScan: (String) -> Boolean) {
    decoding.value = true
    try {
        val raw = withContext(Dispatchers.IO) {
            decodeGalleryQr(
                context = context,
                uri = uri,
            )
        }
        if (raw == null) {
            onError("No QR found. Choose the QR image from your email.")
        } else {
            onScan(raw)
        }
    } finally {
        // Runs even on exception or cancellation, so the decoding flag never stays stuck true.
        decoding.value = false
    }
}
