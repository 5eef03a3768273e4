/*
 * Builds the app's Material 3 theme from stored settings. A saved theme setting picks the light or
 * dark color scheme, and a saved font style picks the chat font. Both are then applied through
 * MaterialTheme and composition locals around the given content. Outside edit mode, the status bar
 * is recolored after each composition to match the chosen background.
 */
package com.zenrovex.letstalkh.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.WindowCompat
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.LocalChatFont

/**
 * Light scheme: every surface container level is pure white and surfaceTint is transparent, so
 * elevated Material 3 surfaces get no tonal tint and stay white.
 */
val LetsTalkhColorScheme = lightColorScheme(
    primary = LetsTalkhPrimary,
    onPrimary = LetsTalkhOnPrimary,
    primaryContainer = LetsTalkhPrimaryDark,
    onPrimaryContainer = LetsTalkhOnPrimary,
    secondary = LetsTalkhSecondary,
    onSecondary = LetsTalkhOnSecondary,
    tertiary = LetsTalkhTertiary,
    onTertiary = LetsTalkhOnTertiary,
    background = LetsTalkhBackground,
    onBackground = LetsTalkhOnBackground,
    surface = LetsTalkhSurface,
    onSurface = LetsTalkhOnSurface,
    surfaceVariant = LetsTalkhSurfaceVariant,
    onSurfaceVariant = LetsTalkhOnSurfaceVariant,
    surfaceTint = Color.Transparent,
    error = LetsTalkhError,
    onError = LetsTalkhOnError,
    outline = LetsTalkhOutline,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White
)

/**
 * Dark scheme: secondary and tertiary roles are not set, so they keep the darkColorScheme
 * defaults, while the container levels step up in lightness from Lowest to Highest.
 */
val LetsTalkhDarkColorScheme = darkColorScheme(
    primary = Color(0xFFFFB4AB),
    onPrimary = Color(0xFF5C1714),
    primaryContainer = LetsTalkhPrimary,
    onPrimaryContainer = Color.White,
    background = Color(0xFF16171A),
    onBackground = Color(0xFFF4F1F1),
    surface = Color(0xFF202125),
    onSurface = Color(0xFFF4F1F1),
    surfaceVariant = Color(0xFF353239),
    onSurfaceVariant = Color(0xFFD3C6C8),
    surfaceTint = Color.Transparent,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF9D8E90),
    surfaceContainer = Color(0xFF25262B),
    surfaceContainerHigh = Color(0xFF303137),
    surfaceContainerHighest = Color(0xFF393A41),
    surfaceContainerLow = Color(0xFF202125),
    surfaceContainerLowest = Color(0xFF16171A)
)

@Composable
fun LetstalkhTheme(
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    val context = LocalContext.current
    // Created once for this theme's place in the composition, so the same SecurePreferences
    // instance serves both settings reads below.
    val securePrefs = remember { SecurePreferences(context) }
    // Re-read the theme setting whenever the stored chat preferences change
    val chatPrefs by securePrefs.observeChatPreferences().collectAsState(initial = 0L)
    // Keyed on the latest emitted value, so the stored theme is read once at start under key 0L
    // and again only after the flow emits a different value.
    val themeSetting = remember(chatPrefs) { securePrefs.getAppSetting("theme") }
    // Only "dark" forces the dark scheme and "system" follows the device; any other stored value,
    // for example "light" or an unset setting, gives the light scheme.
    val isDark = when (themeSetting) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
    }
    // Read on every recomposition without remember. Unknown values fall back to ChatFlowFont.
    val fontStyle = securePrefs.getAppSetting("font_style")
    val appFont = when (fontStyle) {
        "Cambay" -> FontFamily(Font(R.font.cambay_regular))
        "Sans Serif" -> FontFamily.SansSerif
        "Serif" -> FontFamily.Serif
        "Monospace" -> FontFamily.Monospace
        else -> ChatFlowFont
    }

    val colorScheme = if (isDark) LetsTalkhDarkColorScheme else LetsTalkhColorScheme

    // Skipped in edit mode, such as layout previews, so the window is only touched while the app
    // actually runs.
    if (!view.isInEditMode) {
        // Runs after each successful composition, so the status bar follows theme changes; dark
        // status bar icons are requested only with the light scheme, whose background is light.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDark
        }
    }

    // Content below reads the chosen font through LocalChatFont and uses onSurface as the default
    // text and icon color unless a nested component provides its own.
    CompositionLocalProvider(
        LocalChatFont provides appFont,
        LocalContentColor provides colorScheme.onSurface
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
