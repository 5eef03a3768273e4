/*
 * Editable state for one text overlay, with content, color, font size, position, scale and
 * rotation, identified by a random UUID string by default.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.ui.graphics.Color
import java.util.UUID

data class TextOverlayItem(
    val id: String = UUID.randomUUID().toString(),
    var text: String,
    var color: Color = Color.White,
    var fontSize: Float = 24f,
    var offsetX: Float = 0f,
    var offsetY: Float = 0f,
    var scale: Float = 1f,
    var rotation: Float = 0f
)
