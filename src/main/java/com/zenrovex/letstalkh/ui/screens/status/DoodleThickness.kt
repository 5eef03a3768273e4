/*
 * Three stroke presets, each pairing a width value (5, 12 or 22) with its display label.
 */
package com.zenrovex.letstalkh.ui.screens.status

enum class DoodleThickness(val widthDp: Float, val label: String) {
    REGULAR(5f, "Regular"),
    SEMI_BOLD(12f, "Semi-bold"),
    BOLD(22f, "Bold")
}
