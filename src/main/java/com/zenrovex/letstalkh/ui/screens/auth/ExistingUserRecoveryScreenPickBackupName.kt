/*
 * Looks up the display name of a chosen backup document on the IO dispatcher and writes it into
 * Compose state, but only if that document is still the selected one when the lookup finishes.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickBackupName(
    selected: Uri,
    context: Context,
    backup: MutableState<Uri?>,
    backupName: MutableState<String?>
) {
    val name = withContext(Dispatchers.IO) {
        // An exception from the query, a null cursor or an empty cursor all yield null, so
        // backupName keeps its previous value.
        runCatching {
            context.contentResolver.query(selected,
                arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
    }
    // Only apply the name if the same backup is still selected
    if (backup.value == selected && !name.isNullOrBlank()) backupName.value = name
}
