package com.zenrovex.letstalkh.ui.screens.status

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.zenrovex.letstalkh.data.status.statusMediaType

// Small state readers, writers and event helpers that the editor's composables call
// to read and update a media edit's fields and its panel toggles.
private const val MaxSlots = 50

private fun MutableIntState.intValueOf(): Int = value
private fun MutableState<IntSize>.setSizeState(size: IntSize) { value = size }
private fun MutableState<IntSize>.sizeOf(): IntSize = value
private fun StatusMediaEdit.updatePreviewSize(state: MutableState<IntSize>) { previewSize = state.sizeOf() }
private fun StatusMediaEdit.uriOf(): Uri = uri
private fun StatusMediaEdit.setUri(value: Uri) { uri = value }
private fun StatusMediaEdit.captionOf(): String = caption
private fun StatusMediaEdit.setCaption(value: String) { caption = value }
private fun MutableState<Boolean>.isSelectedState(): Boolean = value
private fun MutableState<Boolean>.setSelectedState(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isEditingState(): Boolean = value
private fun MutableState<Boolean>.setEditingState(value: Boolean) { this.value = value }
private fun StatusMediaEdit.filterOf(): MediaFilter = filter
private fun StatusMediaEdit.setFilter(value: MediaFilter) { filter = value }
private fun MutableState<Boolean>.isFilterPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setFilterPanelOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isStickerPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setStickerPanelOpen(value: Boolean) { this.value = value }
private fun StatusMediaEdit.doodleOf(): Uri? = doodle
private fun StatusMediaEdit.setDoodle(value: Uri?) { doodle = value }
private fun MutableState<Boolean>.isDoodleMode(): Boolean = value
private fun MutableState<Boolean>.setDoodleMode(value: Boolean) { this.value = value }
private fun MutableState<String>.textOf(): String = value
private fun MutableState<Color>.colorOf(): Color = value
private fun MutableState<Color>.setColor(value: Color) { this.value = value }
private fun MutableFloatState.floatValueOf(): Float = value
private fun MutableState<Boolean>.isTextMode(): Boolean = value
private fun MutableState<Boolean>.setTextMode(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isVolumeOpen(): Boolean = value
private fun MutableState<Boolean>.setVolumeOpen(value: Boolean) { this.value = value }
private fun StatusMediaEdit.isMuted(): Boolean = muted
private fun StatusMediaEdit.setMuted(value: Boolean) { muted = value }
private fun StatusMediaEdit.trimStartOf(): Long = trimStart
private fun StatusMediaEdit.setTrimStart(value: Long) { trimStart = value }
private fun MutableState<Boolean>.isTrimPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setTrimPanelOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isMusicPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setMusicPanelOpen(value: Boolean) { this.value = value }
private fun StatusMediaEdit.musicOf(): Uri? = music
private fun StatusMediaEdit.setMusic(value: Uri?) { music = value }
/**
 * A null pick, as from a cancelled picker, keeps the current music.
 */
private fun StatusMediaEdit.onMusicPicked(uri: Uri?) {
    uri?.let { setMusic(it) }
}
/**
 * Only the first recognizer result is used; a cancelled or blank result leaves the caption
 * unchanged.
 */
private fun StatusMediaEdit.onSpeechResult(result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_OK) {
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Dictated text is appended after a single space, so "hello" plus "world" gives "hello
        // world"; a blank caption is replaced outright.
        if (!text.isNullOrBlank()) setCaption(if (captionOf().isBlank()) text else "${captionOf()} $text")
    }
}
/**
 * Picks are added to the end, skipping any already held as either `source` or `uri`, and stop at
 * MaxSlots: with 48 held and 5 new distinct picks, only the first 2 are added; at or over 50 none
 * are.
 */
private fun SnapshotStateList<StatusMediaEdit>.onUrisPicked(context: Context, uris: List<Uri>) {
    uris.forEach { uri ->
        runCatching {
            // A URI without a persistable grant throws here; the failure is ignored and the URI is
            // still offered for adding.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    val accepted = uris
        .distinct()
        .filter { uri -> none { it.source == uri || it.uri == uri } }
        .take((MaxSlots - size).coerceAtLeast(0))
        .map { uri -> StatusMediaEdit(uri, statusMediaType(context, uri)) }
    addAll(accepted)
}
/**
 * Closes one panel per call, the sticker panel first if open, otherwise the volume panel.
 */
private fun onToggleStickerOrVolume(showSticker: MutableState<Boolean>, showVolume: MutableState<Boolean>) {
    if (showSticker.isStickerPanelOpen()) showSticker.setStickerPanelOpen(false)
    else showVolume.setVolumeOpen(false)
}
