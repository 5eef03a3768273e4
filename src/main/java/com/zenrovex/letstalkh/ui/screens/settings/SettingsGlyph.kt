/*
 * Lists the settings-screen icons, each pairing a raw resource with a width and height.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import com.zenrovex.letstalkh.R

/**
 * Width and height are stored per glyph because they differ, from 15 by 9 for EnterSend to 24 by
 * 26 for ChatBackup.
 */
enum class SettingsGlyph(val resource: Int, val width: Int, val height: Int) {
    DefaultMode(R.raw.settings_default_mode, 18, 18),
    DarkMode(R.raw.settings_dark_mode, 18, 18),
    EnterSend(R.raw.settings_enter_send, 15, 9),
    ScreenTime(R.raw.settings_screen_time, 16, 10),
    BatterySaver(R.raw.settings_battery_saver, 16, 10),
    FontStyle(R.raw.settings_font_style, 17, 11),
    FontSize(R.raw.settings_font_size, 17, 13),
    RestoreHiddenChat(R.raw.settings_restore_hidden_chat, 16, 13),
    ChatBackup(R.raw.settings_chat_backup, 24, 26),
    Group(R.raw.settings_group, 16, 12),
    Calls(R.raw.settings_calls, 18, 23),
    BlockedContacts(R.raw.settings_blocked_contacts, 17, 15),
    SecurityLock(R.raw.settings_security_lock, 18, 23),
    DataMigration(R.raw.settings_data_migration, 18, 15),
    DeleteAccount(R.raw.settings_delete_account, 18, 23),
}
