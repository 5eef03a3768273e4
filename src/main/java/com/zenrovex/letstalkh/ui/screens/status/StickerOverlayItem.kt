/*
 * Placement state for one sticker overlay, keyed by a random UUID string unless an id is given.
 */
package com.zenrovex.letstalkh.ui.screens.status

import java.util.UUID

data class StickerOverlayItem(
    val id: String = UUID.randomUUID().toString(),
    val emojiOrRes: String,
    var offsetX: Float = 0f,
    var offsetY: Float = 0f,
    var sizeDp: Float = 64f,
    var scale: Float = 1f,
    var rotation: Float = 0f
)
