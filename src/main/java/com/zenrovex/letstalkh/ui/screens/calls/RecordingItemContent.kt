/*
 * Renders one entry of a lazy list of call recordings as a full-width rounded card in the app's
 * soft colour. The card's contents come from RecordingCardContent, which receives the recording
 * together with the two shared states for playback and export.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
private fun LazyItemScope.RecordingItemContent(
    index: Int,
    items: List<CallRecordingItem>,
    playingRecording: MutableState<CallRecordingItem?>,
    exportRecording: MutableState<CallRecordingItem?>
) {
    // The index must lie within items, or this lookup throws.
    val recording = items[index]

    // Each card has 4dp of padding above and below, so neighbouring cards sit 8dp apart when the
    // list adds no extra spacing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = AppColors.soft
    ) {
        // The MutableState holders are passed rather than their values, so the card works with the
        // same state objects as the caller.
        RecordingCardContent(
            recording = recording,
            playingRecording = playingRecording,
            exportRecording = exportRecording
        )
    }
}
