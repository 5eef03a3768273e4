/*
 * Writes the code bitmap as a PNG into a cache subfolder and returns a content URI for that file
 * from the app's FileProvider.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

internal fun shareUri(state: ContactCodeState, context: Context): Uri {
    val bitmap = state.bitmap ?: error("The code is not ready yet.")
    val directory = File(context.cacheDir, "contact_codes").apply { mkdirs() }
    // Because the file is named by pin, sharing the same pin again overwrites the earlier image.
    val file = File(directory, "letstalkh-${state.pin}.png")
    file.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Check failed." }
    }
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
