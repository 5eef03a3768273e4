/*
 * Draws one clickable text entry of a lazy list, chosen by index. Tapping it runs a sticker-add
 * action built from the entry's text, the shared sticker overlay list and the sheet visibility
 * flag.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class StatusMediaEditorItem(
    private val items: List<String>,
    private val stickerOverlays: SnapshotStateList<StickerOverlayItem>,
    private val showStickerSheet: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items; a value out of range throws.
        val text = items[index]
        Text(
            text = text,
            modifier = Modifier.clickable(
                onClick = remember(stickerOverlays, text) {
                    StatusMediaStickerAddAction(stickerOverlays, text, showStickerSheet)
                }
            ),
            fontSize = 36.sp,
        )
    }
}
