/*
 * Writes the contact QR bitmap as a PNG to a location the user chose, on the IO dispatcher, and
 * reports the result through the notice holder.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveQrCode(
    state: ContactCodeState,
    context: Context,
    uri: Uri,
    noticeState: MutableState<String>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            val bitmap = state.bitmap ?: error("The code is not ready yet.")
            // A null stream from the resolver becomes an error, so every failure ends in onFailure
            // with a readable message.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Could not save the code." }
            } ?: error("Could not open the selected location.")
        }
    }.onSuccess {
        noticeState.value = "QR code saved."
    }.onFailure {
        noticeState.value = it.message ?: "Could not save QR code."
    }
}
