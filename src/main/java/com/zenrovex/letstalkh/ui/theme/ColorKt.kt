/*
 * Declares fixed ARGB colors as top-level values, with @file:JvmName keeping the Java-visible
 * class name ColorKt; being plain vals, they don't follow light or dark theme.
 */
@file:JvmName("ColorKt")

package com.zenrovex.letstalkh.ui.theme

import androidx.compose.ui.graphics.Color

val LetsTalkhPrimary = Color(0xFFB71C1C)
val LetsTalkhPrimaryDark = Color(0xFF8E0000)
val LetsTalkhOnPrimary = Color(0xFFFFFFFF)

val LetsTalkhSecondary = Color(0xFF757575)
val LetsTalkhOnSecondary = Color(0xFFFFFFFF)

val LetsTalkhTertiary = Color(0xFFB8860B)
val LetsTalkhOnTertiary = Color(0xFFFFFFFF)

val LetsTalkhBackground = Color(0xFFFFFFFF)
val LetsTalkhSurface = Color(0xFFFFFFFF)
val LetsTalkhSurfaceVariant = Color(0xFFF5F5F5)

val LetsTalkhOnBackground = Color(0xFF1A1A1A)
val LetsTalkhOnSurface = Color(0xFF1A1A1A)
val LetsTalkhOnSurfaceVariant = Color(0xFF757575)

val LetsTalkhError = Color(0xFFD32F2F)
val LetsTalkhOnError = Color(0xFFFFFFFF)
val LetsTalkhOutline = Color(0xFFE0E0E0)

/**
 * Same value as LetsTalkhPrimary, so sent bubbles match the primary color.
 */
val SentBubbleColor = Color(0xFFB71C1C)
val ReceivedBubbleColor = Color(0xFFF5F5F5)

val LetsTalkhRedLight = Color(0xFFEF5350)
/**
 * Gray100, Gray300 and Gray600 repeat the SurfaceVariant, Outline and OnSurfaceVariant values.
 */
val LetsTalkhGray100 = Color(0xFFF5F5F5)
val LetsTalkhGray300 = Color(0xFFE0E0E0)
val LetsTalkhGray600 = Color(0xFF757575)
val LetsTalkhBlack = Color(0xFF1A1A1A)
val LetsTalkhLinkBlue = Color(0xFF1976D2)
