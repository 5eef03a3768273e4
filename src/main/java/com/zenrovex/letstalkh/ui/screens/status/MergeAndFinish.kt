/*
 * Merges all recorded segments into one video, then finishes on the main thread; if merging
 * throws, it logs the error and reports the largest single segment instead.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mergeAndFinish(
    context: Context,
    recordedSegments: SnapshotStateList<File>,
    onMediaCaptured: (Uri, String) -> Unit,
    isProcessingMerge: MutableState<Boolean>
) {
    try {
        val merged = InstantVideoTrimmer.mergeVideoSegments(context, recordedSegments.toList())
        // The callback and the state writes run on Main, whatever dispatcher the caller used.
        withContext(Dispatchers.Main) {
            finishMerge(onMediaCaptured, merged, isProcessingMerge)
        }
    } catch (e: Exception) {
        Log.e("StatusCapture", "Merge failed, using longest segment", e)
        withContext(Dispatchers.Main) {
            // Either path clears the processing flag.
            finishWithLongestSegment(recordedSegments, onMediaCaptured, isProcessingMerge)
        }
    }
}
