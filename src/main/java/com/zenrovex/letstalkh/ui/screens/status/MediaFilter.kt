package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix

/**
 * Colour filters for status photos and videos. [matrix] is applied to photos (4×5, offsets in
 * 0..255) and is null for the filters that leave the picture as it is; [color] is the swatch in
 * the editor's filter sheet. Videos get a tint instead (see the editor's videoTint).
 */
enum class MediaFilter(val title: String, val color: Color, val matrix: ColorMatrix?) {
    NONE("None", Color(0xFF424242), null),
    NORMAL("Normal", Color(0xFF607D8B), null),
    WARM(
        "Warm",
        Color(0xFFFF9800),
        ColorMatrix(
            floatArrayOf(
                1.1f, 0f, 0f, 0f, 10f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 0.85f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )
        ),
    ),
    COOL(
        "Cool",
        Color(0xFF03A9F4),
        ColorMatrix(
            floatArrayOf(
                0.9f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1.1f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f,
            )
        ),
    ),
    VIVID("Vivid", Color(0xFFE91E63), ColorMatrix().apply { setToSaturation(1.5f) }),
    MONOCHROME("Mono", Color(0xFF9E9E9E), ColorMatrix().apply { setToSaturation(0f) }),
    SEPIA(
        "Sepia",
        Color(0xFF795548),
        ColorMatrix(
            floatArrayOf(
                0.393f, 0.769f, 0.189f, 0f, 0f,
                0.349f, 0.686f, 0.168f, 0f, 0f,
                0.272f, 0.534f, 0.131f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )
        ),
    ),
    // More contrast, with the blue channel darkened least.
    CINEMA(
        "Cinema",
        Color(0xFF3F51B5),
        ColorMatrix(
            floatArrayOf(
                1.2f, 0f, 0f, 0f, -25f,
                0f, 1.15f, 0f, 0f, -20f,
                0f, 0f, 1.1f, 0f, -5f,
                0f, 0f, 0f, 1f, 0f,
            )
        ),
    );

    /** The name shown under the filter's swatch in the editor; the same as [title]. */
    val label: String get() = title
}
