/*
 * Defines the app's text styles: the Material 3 typography handed to the app theme, plus two
 * separate styles used by the time wheel.
 */
package com.zenrovex.letstalkh.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only bodyLarge is overridden here; every other Material 3 text style keeps its library default.
 */
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)

/**
 * Text styles of the time wheel: the selected value and the other values.
 */
object AppTypography {
    val UserDisplay = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    val ListHeading = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Normal)
}
