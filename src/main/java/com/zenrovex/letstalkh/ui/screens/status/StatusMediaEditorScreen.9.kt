package com.zenrovex.letstalkh.ui.screens.status

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun EditorToolButton(icon: @Composable () -> Unit, activeBorder: Boolean = false, onClick: () -> Unit) {
    // When inactive, the border has zero width and is transparent, so the button size stays the
    // same.
    Box(Modifier.size(38.dp).clip(CircleShape).background(Color.Black.copy(.55f)).border(if (activeBorder) 2.dp else 0.dp, if (activeBorder) Color(0xFF4CAF50) else Color.Transparent, CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) { icon() }
}

/**
 * Runs on the IO dispatcher and throws on any failure rather than returning a status.
 */
private suspend fun saveMediaToGallery(context: Context, uri: Uri, type: String): Unit = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val collection = if (type == "VIDEO") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // Any type other than VIDEO or GIF is saved as JPEG, and GIF goes into the image collection.
    val (ext, mime) = when (type) { "VIDEO" -> "mp4" to "video/mp4"; "GIF" -> "gif" to "image/gif"; else -> "jpg" to "image/jpeg" }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "LetsTalkh_${System.currentTimeMillis()}.$ext")
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, (if (type == "VIDEO") Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/LetsTalkh")
            // On Android Q and later, the pending flag keeps the entry hidden from other apps
            // until it is cleared after the copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    // If insert returns null, this throws before the try block, so there is no entry to delete.
    val output = resolver.insert(collection, values) ?: error("Could not create a gallery file.")
    try {
        // An empty source counts as a failure: copying zero bytes fails the check, so the catch
        // deletes the new entry. A null input or output stream also throws here.
        checkNotNull(resolver.openInputStream(uri)).use { input -> checkNotNull(resolver.openOutputStream(output)).use { check(input.copyTo(it) > 0L) } }
        // This clears the pending flag only after a full copy. If a step before it throws, the
        // entry never becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resolver.update(output, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    } catch (e: Exception) {
        // Remove the half-written gallery entry before passing the failure on.
        runCatching { resolver.delete(output, null, null) }
        throw e
    }
}

private fun setIntState(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun readBitmapState(state: State<Bitmap>): Bitmap {
    return state.value
}

private fun setStringState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFloatState(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setPlayerState(state: MutableState<ExoPlayer?>, player: ExoPlayer) {
    state.value = player
}

internal fun setFloatState100(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setFloatState103(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setFloatState106(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setFloatState109(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState118(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState121(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState124(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState127(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
