package com.zenrovex.letstalkh.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Semantic colors that follow the active MaterialTheme (light/dark) via
 * MaterialTheme.colorScheme.
 */
object AppColors {
    /** Is the current theme dark? (by background luminance). */
    val dark: Boolean
        /**
         * Relative luminance runs from 0 to 1, and any background under 0.3 counts as dark, so
         * this follows whichever scheme MaterialTheme supplies.
         */
        @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.3f

    val background: Color @Composable get() = MaterialTheme.colorScheme.background
    val surface: Color @Composable get() = MaterialTheme.colorScheme.surface
    val text: Color @Composable get() = MaterialTheme.colorScheme.onSurface

    /**
     * Each getter re-reads dark on every call, so it must run inside composition; these are fixed
     * color pairs, not colors from the scheme.
     */
    val muted: Color @Composable get() = if (dark) Color(0xFFC5BEC7) else Color(0xFF6E686E)
    val soft: Color @Composable get() = if (dark) Color(0xFF2B2D34) else Color(0xFFF0F0F4)
    val outgoing: Color @Composable get() = if (dark) Color(0xFF482A2E) else Color(0xFFFFF0F0)
    val incoming: Color @Composable get() = if (dark) Color(0xFF292B31) else Color(0xFFF9F8F8)
    val quote: Color @Composable get() = if (dark) Color(0xFF383A42) else Color(0xFFEDEBEB)
    val border: Color @Composable get() = if (dark) Color(0xFF66616A) else Color(0xFFE2DEDF)
    val accent: Color @Composable get() = if (dark) Color(0xFFFFB4AB) else Color(0xFFB80F0A)
    val error: Color @Composable get() = MaterialTheme.colorScheme.error
}

/**
 * Colors of the time wheel's values: the selected number, the selected AM/PM label and the other
 * values.
 */
object ColorPalette {
    val Primary: Color @Composable get() = AppColors.text
    val StatusActive: Color @Composable get() = AppColors.accent
    val Tertiary: Color @Composable get() = AppColors.muted
}
