package com.zenrovex.letstalkh.ui.components

enum class ChatTool {
    SEARCH, PROFILE, SHARED, MUTE, FADE, HIDE, WALLPAPER, FONT, CLEAR, EXPORT, BLOCK, SHORTCUT, REPORT, FUTURE, EXIT,
    REPAIR_ENCRYPTION
}
