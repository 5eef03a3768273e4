package com.zenrovex.letstalkh.ui.screens.status

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Applies the picked media and closes the picker.
private fun onMediaPicked(edit: StatusMediaEdit, showMediaPicker: MutableState<Boolean>, uri: Uri) {
    // Media is applied before the picker closes, so the picker is hidden only after the edit has
    // changed.
    applyPickedMedia(edit, uri)
    showMediaPicker.value = false
}

/**
 * Closes the picker without touching the edit.
 */
private fun dismissMediaPicker(showMediaPicker: MutableState<Boolean>) {
    showMediaPicker.value = false
}

private fun dismissFilterSheet(showFilterSheet: MutableState<Boolean>) {
    showFilterSheet.value = false
}

private fun dismissStickerSheet(showStickerSheet: MutableState<Boolean>) {
    showStickerSheet.value = false
}

private fun dismissEmojiSheet(showEmojiSheet: MutableState<Boolean>) {
    showEmojiSheet.value = false
}

@Composable
private fun FilterSheetContent(
    edit: StatusMediaEdit,
    showFilterSheet: MutableState<Boolean>,
    selectedFilter: State<MediaFilter>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Select Filter Effect", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // One swatch per MediaFilter constant, in declaration order. A tap sets edit.filter
            // and closes the sheet in one step.
            items(MediaFilter.values()) { filter ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable { edit.filter = filter; showFilterSheet.value = false }
                ) {
                    // The border is the only cue for the current choice. Reading
                    // selectedFilter.value here makes each swatch redraw when the selection
                    // changes. Clipping before the background keeps the fill inside the circle.
                    Box(
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(filter.color).border(1.dp, if (selectedFilter.value == filter) Color(0xFF4FFFB0) else Color.Gray, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only NONE gets a letter inside its swatch. Every other filter shows just
                        // its color.
                        if (filter == MediaFilter.NONE) {
                            Text("A", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(filter.label, color = Color.White, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ColumnScope.StickerSheetContent(
    stickers: SnapshotStateList<String>,
    showStickerSheet: MutableState<Boolean>
) {
    // A fixed list of sticker options. The LazyRow uses each string as its item.
    val options = listOf("🔥", "❤️", "😂", "✨", "🍕", "🍔", "☕", "🎉", "💯", "🚀", "🌸", "⭐", "😍", "👏", "👑", "🥑")
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Add Sticker / Emoji / GIF", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(14.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            items(options) { sticker ->
                Text(
                    text = sticker,
                    fontSize = 34.sp,
                    modifier = Modifier.clickable {
                        // Appends without checking, so tapping the same sticker twice adds it
                        // twice. One pick closes the sheet.
                        stickers.add(sticker)
                        showStickerSheet.value = false
                    }
                )
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}
