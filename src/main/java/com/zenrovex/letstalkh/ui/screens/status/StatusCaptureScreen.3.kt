package com.zenrovex.letstalkh.ui.screens.status

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.theme.AppColors

// Switches the capture mode unless clicks are blocked, then runs the mode's follow-up action.
private fun selectCaptureMode(
    showList: MutableState<Boolean>,
    captureMode: MutableState<CaptureMode>,
    mode: CaptureMode,
    onSelected: () -> Unit = {},
) {
    // While the list is shown, the click is dropped entirely: the mode stays unchanged and
    // onSelected never runs, so no follow-up fires for a mode that was not set.
    if (!showList.value) {
        captureMode.value = mode
        onSelected()
    }
}

@Composable
private fun CaptureModeItem(
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val bg = if (isSelected) AppColors.surface.copy(alpha = 0.25f) else Color.Transparent
    val fg = if (isSelected) Color.White else AppColors.muted

    // Clip comes before background and clickable so the fill and ripple follow the rounded shape;
    // padding comes last so the touch area includes it.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(
            text = title,
            color = fg,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun MediaFilterItem(
    filters: List<MediaFilter>,
    previewSource: Bitmap?,
    selectedFilterIndex: Int,
    showList: Boolean,
    onSelect: (Int) -> Unit,
    idx: Int,
) {
    // idx must be a valid index into filters, or filters[idx] throws.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        StatusFilterPreview(
            source = previewSource,
            filter = filters[idx],
            modifier = Modifier
                .size(58.dp, 72.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    width = if (selectedFilterIndex == idx) 3.dp else 1.dp,
                    color = if (selectedFilterIndex == idx) Color.White else Color.White.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(10.dp),
                )
                .clickable(enabled = !showList) { onSelect(idx) },
        )
        Text(filters[idx].title, color = Color.White, fontSize = 11.sp)
    }
}
