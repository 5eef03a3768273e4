package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import kotlin.math.max

// Bottom sheet content for trimming a status video: the header, the start and
// end time readouts, the trim sliders and the action buttons.
@Composable
private fun ColumnScope.StatusMediaEditorSheetContent(
    trimState: MutableState<Boolean>,
    videoDurationMs: Long,
    startEdit: StatusMediaEdit,
    endMs: Long,
    showPartHint: Boolean,
    onStartSliderChange: (Float) -> Unit,
    onEndSliderChange: (Float) -> Unit,
    onSetStartClick: () -> Unit,
    onSetEndClick: () -> Unit,
    onPlayFromStartClick: () -> Unit
) {
    // Both sliders work in milliseconds as Float and pass the raw value to their callbacks. Any
    // limits on start versus end are left to those callbacks.
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ContentCut, null, modifier = Modifier.size(22.dp), tint = AppColors.accent)
                Text("Instant GOP Video Trim", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = { dismissSheet(trimState) }) { Text("") }
        }
        Spacer(Modifier.height(4.dp))
        // The length hint is replaced, not added to, when showPartHint is true.
        Text(
            text = if (showPartHint) "Choose the part of the video to attach." else "Status videos can be up to 30 seconds.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text("Start Time", color = AppColors.muted, fontSize = 11.sp)
                Text(formatDurationMs(startMs(startEdit)), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Selected Length", color = AppColors.muted, fontSize = 11.sp)
                // Length is shown in whole seconds by integer division, which truncates, so 4,500
                // ms reads "4s". Nothing here keeps the end after the start.
                Text("${(endMs - startMs(startEdit)).div(1000)}s", color = Color(0xFF4CAF50), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("End Time", color = AppColors.muted, fontSize = 11.sp)
                Text(formatDurationMs(endMs), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("Trim Start Offset", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // The start range stops 1 s short of the video's end, and max() keeps it at least 0..1000
        // so it never becomes empty or inverted. Example: a 12,000 ms video gives 0..11,000; a
        // 1,500 ms video gives 0..1000.
        Slider(
            value = startMs(startEdit).toFloat(),
            onValueChange = onStartSliderChange,
            valueRange = 0f..max(1000f, (videoDurationMs - 1000L).toFloat()),
            colors = SliderDefaults.colors(thumbColor = LetsTalkhPrimary, activeTrackColor = LetsTalkhPrimary, inactiveTrackColor = AppColors.muted)
        )
        Text("Trim End Offset", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // The end range starts at 1000 ms. For videos of 1,000 ms or less, max() collapses it to
        // 1000..1000 rather than inverting it. Example: a 12,000 ms video gives 1000..12,000.
        Slider(
            value = endMs.toFloat(),
            onValueChange = onEndSliderChange,
            valueRange = 1000f..max(1000f, videoDurationMs.toFloat()),
            colors = SliderDefaults.colors(thumbColor = Color(0xFF4CAF50), activeTrackColor = Color(0xFF4CAF50), inactiveTrackColor = AppColors.muted)
        )
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onPlayFromStartClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface.copy(alpha = 0.12f))
            ) { Text("Play") }
            Button(
                onClick = onSetStartClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface.copy(alpha = 0.12f))
            ) { Text("Set Start") }
            Button(
                onClick = onSetEndClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface.copy(alpha = 0.12f))
            ) { Text("Set End") }
        }
        Spacer(Modifier.height(18.dp))
        // Done only clears trimState and calls no callback. The chosen start and end have already
        // been passed out through the slider and button handlers.
        Button(
            onClick = { trimState.value = false },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary)
        ) {
            Text("Done")
        }
        Spacer(Modifier.height(16.dp))
    }
}
