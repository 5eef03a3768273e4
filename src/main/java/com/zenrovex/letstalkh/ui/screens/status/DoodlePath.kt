/*
 * One stroke as a list of points that share a single colour and stroke width.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class DoodlePath(
    val points: List<Offset>,
    val color: Color,
    val strokeWidth: Float
)
