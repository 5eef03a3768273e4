/*
 * Decodes a QR image at a URI via decodeContactQrImage, turning any thrown exception into null.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.net.Uri
import com.zenrovex.letstalkh.ui.screens.contacts.decodeContactQrImage

fun decodeGalleryQr(context: Context, uri: Uri): String? {
    return runCatching {
        decodeContactQrImage(context, uri)
    }.getOrNull()
}
