/*
 * Saves a migration QR bitmap as a PNG at a content URI on the IO dispatcher, then sets the
 * caller's saved flag, or passes any failure message to onNotice.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import com.zenrovex.letstalkh.security.MigrationQr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the migration QR bitmap as a PNG to [uri]; marks it saved on success, otherwise reports the error. */
internal suspend fun saveMigrationQr(
    onNotice: (String) -> Unit,
    payload: String,
    context: Context,
    uri: Uri,
    bitmap: Bitmap,
    saved: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // Runs before the stream opens, so if it throws, nothing is written.
            MigrationQr.expiry(payload, System.currentTimeMillis())
            // "wt" truncates existing content; a null stream throws here and is reported below.
            val out = checkNotNull(context.contentResolver.openOutputStream(uri, "wt"))
            // A false compress result throws, and use still closes the stream.
            out.use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        }
        saved.value = true
    } catch (c: CancellationException) {
        // Rethrown so cancellation is not reported as a save error.
        throw c
    } catch (e: Exception) {
        onNotice(e.message ?: "Could not save the migration QR.")
    }
}
