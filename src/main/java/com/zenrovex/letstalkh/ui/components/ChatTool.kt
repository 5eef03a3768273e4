/*
 * Enumerates chat tools; ordinal and values() order follow this declaration.
 */
package com.zenrovex.letstalkh.ui.components

enum class ChatTool {
    SEARCH, PROFILE, SHARED, MUTE, FADE, HIDE, WALLPAPER, FONT, CLEAR, EXPORT, BLOCK, SHORTCUT, REPORT, FUTURE, EXIT,
    RULES, AUTO_DELETE,
    REPAIR_ENCRYPTION
}
