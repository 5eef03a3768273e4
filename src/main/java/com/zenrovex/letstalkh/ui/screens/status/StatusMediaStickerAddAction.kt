package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Lambda: add a chosen emoji sticker overlay and close the sticker sheet. */
internal class StatusMediaStickerAddAction(
    private val stickerOverlays: SnapshotStateList<StickerOverlayItem>,
    private val emoji: String,
    private val showStickerSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call adds a new overlay, so picking the same emoji twice gives two separate
        // stickers.
        stickerOverlays.add(StickerOverlayItem(emojiOrRes = emoji))
        showStickerSheet.value = false
    }
}
