/*
 * Pulls both stored PiP offsets back inside the given bounds, leaving values already in range
 * unchanged.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.runtime.MutableFloatState
import kotlin.ranges.coerceIn

/**
 * Clamps PiP offsets to the given bounds.
 */
internal suspend fun clampPipOffsets(
    minX: Float,
    maxX: Float,
    minY: Float,
    maxY: Float,
    pipOffsetX: MutableFloatState,
    pipOffsetY: MutableFloatState,
) {
    // For example, 250 with a range of 0..200 becomes 200.
    pipOffsetX.floatValue = pipOffsetX.floatValue.coerceIn(minX, maxX)
    pipOffsetY.floatValue = pipOffsetY.floatValue.coerceIn(minY, maxY)
}
