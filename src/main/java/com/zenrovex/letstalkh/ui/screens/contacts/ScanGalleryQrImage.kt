/*
 * The picked image is decoded on a background dispatcher, with the loading flag raised for the
 * length of the decode. Decoded text goes to acceptContactQr with the same states that
 * ContactScanAcceptor uses. An image with no code and an image that cannot be read each set their
 * own error message.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanGalleryQrImage(
    loadingGallery: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    uri: Uri,
    myPin: String,
    onContactScanned: (String) -> Unit,
    completed: MutableState<Boolean>,
    lastRejected: MutableState<String>,
    lastRejectedAt: MutableLongState,
) {
    loadingGallery.value = true
    // The previous error is cleared before decoding, so an old message is not shown during
    // loading.
    error.value = null
    // runCatching turns any exception from the decode into the failure branch, so it does not
    // escape this function.
    val result = runCatching {
        withContext(Dispatchers.Default) {
            decodeContactQrImage(context, uri)
        }
    }
    // The flag is reset before the result is checked, so loading ends in every outcome.
    loadingGallery.value = false
    result
        .onSuccess { decoded ->
            if (decoded == null) {
                error.value = "No QR code was found in that image."
            } else {
                // The Boolean result is ignored here. Any rejection is reported through the error
                // state that acceptContactQr receives.
                acceptContactQr(
                    myPin = myPin,
                    onContactScanned = onContactScanned,
                    completed = completed,
                    lastRejected = lastRejected,
                    lastRejectedAt = lastRejectedAt,
                    error = error,
                    raw = decoded,
                )
            }
        }
        .onFailure {
            error.value = "Could not read the selected image. Choose another image."
        }
}
