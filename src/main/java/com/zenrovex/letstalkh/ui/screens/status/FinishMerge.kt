/*
 * Clears the merge-in-progress flag and hands the merged file to the callback as a file URI tagged
 * VIDEO.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun finishMerge(
    onMediaCaptured: (Uri, String) -> Unit,
    merged: File,
    isProcessingMerge: MutableState<Boolean>
) {
    isProcessingMerge.value = false
    val uri = Uri.fromFile(merged)
    onMediaCaptured(uri, "VIDEO")
}
