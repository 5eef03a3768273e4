/*
 * Prepares a whole album for upload and hands the result to the caller. Items go through
 * prepareItem one after another, in album order. onStatusUploaded is called only if every item
 * succeeds, and it gets the first item's caption, the HD flag and the prepared list. Any failure
 * shows a toast instead and skips the callback.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density

import com.zenrovex.letstalkh.data.status.StatusMediaItem

import java.util.concurrent.CancellationException

/**
 * Prepares every item of [album], then passes them to [onStatusUploaded]
 * together with the first item's caption and the HD quality flag.
 */
internal suspend fun uploadStatusMedia(
    album: SnapshotStateList<StatusMediaEdit>,
    onStatusUploaded: (String, Boolean, List<StatusMediaItem>) -> Unit,
    context: Context,
    isProcessingVideo: MutableState<Boolean>,
    forChat: Boolean,
    pixelsPerSp: Float,
    density: Density,
    isHdQuality: MutableState<Boolean>,
) {
    isProcessingVideo.value = true
    try {
        // toList takes a copy of the state list, so edits made during preparation do not change
        // what is iterated. forChat fills both the first and the last argument.
        val items = album.toList().map { item ->
            prepareItem(forChat, context, pixelsPerSp, density, isHdQuality, item, forChat)
        }
        // On an empty album, first() throws NoSuchElementException, and the catch below shows it
        // as a toast.
        onStatusUploaded(album.first().caption, isHdQuality.value, items)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Could not prepare status media.", Toast.LENGTH_LONG).show()
    } finally {
        isProcessingVideo.value = false
    }
}
