/*
 * Lists, deletes and exports the encrypted recordings of calls, kept as .ltrec files in the app's
 * recordings folder, and draws one recording's row. A file is matched to a call by a piece of the
 * call id in its name. The row only writes the chosen item into the caller's play or export state.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.call.EncryptedCallRecordingStore
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The encrypted recordings of [callIds], newest first. A recording's file name carries the first
 * eight characters of its call id (CallRecorder, EncryptedCallRecordingStore.save).
 */
fun loadCallRecordings(context: Context, callIds: Set<String>): List<CallRecordingItem> {
    // Each call id becomes its first eight characters between underscores; for example,
    // "a1b2c3d4-e5" gives "_a1b2c3d4_". A file matches if its name contains any of these prefixes.
    // An empty set matches nothing, and a missing folder gives an empty list because listFiles
    // returns null there.
    val prefixes = callIds.map { "_${it.take(8)}_" }
    // Dates use the device locale. Files are ordered by modification time, newest first.
    val format = SimpleDateFormat("dd MMM yyyy, h:mm a", Locale.getDefault())
    return File(context.filesDir, "recordings").listFiles().orEmpty()
        .filter { file -> file.isFile && file.extension == "ltrec" && prefixes.any { it in file.name } }
        .sortedByDescending { it.lastModified() }
        .map { file ->
            CallRecordingItem(
                file = file,
                name = if (file.name.endsWith("_video.ltrec")) "Video call recording" else "Voice call recording",
                sizeText = Formatter.formatShortFileSize(context, file.length()),
                dateText = format.format(Date(file.lastModified())),
            )
        }
}

suspend fun deleteCallRecording(context: Context, recording: CallRecordingItem) {
    // The file is deleted on the IO dispatcher, so callers may call this from the main thread.
    withContext(Dispatchers.IO) { recording.file.delete() }
}

/** A decrypted copy of [recording] that another app can be handed. */
fun exportRecording(context: Context, recording: CallRecordingItem): File =
    EncryptedCallRecordingStore.export(context, recording.file)

/** One recording: tapping plays it, the share button asks to share it. */
@Composable
fun RecordingCardContent(
    recording: CallRecordingItem,
    playingRecording: MutableState<CallRecordingItem?>,
    exportRecording: MutableState<CallRecordingItem?>,
) {
    // Tapping anywhere on the row except the share button puts this recording into
    // playingRecording. The share button puts it into exportRecording instead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { playingRecording.value = recording }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = AppColors.accent)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(recording.displayTitle, color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(recording.displayDetail, color = AppColors.muted, fontSize = 14.sp)
        }
        IconButton(onClick = { exportRecording.value = recording }) {
            CallDetailScreenSingletons.shareRecordingIcon()
        }
    }
}
