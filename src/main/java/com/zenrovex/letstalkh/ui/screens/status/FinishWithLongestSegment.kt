/*
 * Clears the merge flag and reports the recorded segment with the most bytes as a VIDEO file URI.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

internal suspend fun finishWithLongestSegment(
    recordedSegments: SnapshotStateList<File>,
    onMediaCaptured: (Uri, String) -> Unit,
    isProcessingMerge: MutableState<Boolean>
) {
    isProcessingMerge.value = false
    // For example, segments of 2 MB and 5 MB yield the 5 MB file.
    val longest = recordedSegments.maxByOrNull { it.length() } ?: recordedSegments.first()
    val uri = Uri.fromFile(longest)
    onMediaCaptured(uri, "VIDEO")
}
