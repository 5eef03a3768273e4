/*
 * Each ratio divides the label's first number by its second, so 4:5 gives 0.8; only FREE carries
 * null.
 */
package com.zenrovex.letstalkh.ui.screens.status

enum class CropAspectRatio(val label: String, val ratio: Float?) {
    FREE("Free", null),
    SQUARE_1_1("1:1", 1f),
    PORTRAIT_4_5("4:5", 4f / 5f),
    LANDSCAPE_16_9("16:9", 16f / 9f),
    STORY_9_16("9:16", 9f / 16f)
}
