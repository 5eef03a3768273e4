/*
 * Builds four settings pages (chat, notifications, group and calls), each as a SettingsPage
 * wrapping a SettingsScroll that holds one SettingSwitch or SettingChoice row per setting. Every
 * row gets the same SettingsViewModel and a setting key, either an AppSetting constant or a plain
 * string. Choice rows take a list of string pairs.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrovex.letstalkh.data.AppSetting
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
internal fun ChatSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    SettingsPage("Chat", onBack) {
        SettingsScroll {
            // The glyph follows the stored theme only when it is "dark", so both "light" and
            // "system" show the DefaultMode glyph.
            SettingChoice(vm, AppSetting.THEME, "Theme", listOf("light" to "Default mode", "dark" to "Dark mode", "system" to "System"),
                glyph = if (vm.setting(AppSetting.THEME) == "dark") SettingsGlyph.DarkMode else SettingsGlyph.DefaultMode)
            SettingSwitch(vm, AppSetting.ENTER_SEND, "Enter is send", "The Enter key sends your message", SettingsGlyph.EnterSend)
            // The values here are the strings "0" to "4", while the labels read "Off" and "1 h" to
            // "4 h".
            SettingChoice(vm, AppSetting.SCREEN_HOURS, "Screen time", listOf("0" to "Off", "1" to "1 h", "2" to "2 h", "3" to "3 h", "4" to "4 h"), SettingsGlyph.ScreenTime)
            SettingSwitch(vm, AppSetting.BATTERY_SAVER, "Battery saver", null, SettingsGlyph.BatterySaver)
            // Mapping each name to itself makes the stored value and the label the same text, so a
            // saved value is the font name exactly as written here.
            SettingChoice(vm, AppSetting.FONT_STYLE, "Font style", listOf("Nunito", "Cambay", "Sans Serif", "Serif", "Monospace").map { it to it }, SettingsGlyph.FontStyle)
            // These pairs put decimal strings such as "0.85" with the labels Small to Largest, so
            // a saved value must be one of these texts.
            SettingChoice(vm, AppSetting.FONT_SIZE, "Font size", listOf("0.85" to "Small", "1.0" to "Default", "1.15" to "Large", "1.3" to "Largest"), SettingsGlyph.FontSize)
            SettingSwitch(vm, AppSetting.AUDIO_VISIBILITY, "Audio visibility", "Show voice notes as a waveform")
            // This row and the next name their setting with a literal string instead of an
            // AppSetting constant, so the exact spelling is the key.
            SettingSwitch(vm, "message_reactions", "Message reactions")
            SettingSwitch(vm, "status_reactions", "Status reactions")
            // When the view model has a message, it shows under the last row in the accent colour;
            // with a null message nothing is added.
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
        }
    }
}

/**
 * The message, group and call rows all use these two lists, so one edit here changes the choices
 * for all three kinds of notification.
 */
private val vibrations = listOf("off" to "Off", "default" to "Default", "short" to "Short", "long" to "Long")
private val tones = listOf("default" to "Default", "silent" to "Silent")

@Composable
internal fun NotificationSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    SettingsPage("Notifications", onBack) {
        SettingsScroll {
            SettingSwitch(vm, AppSetting.MESSAGE_NOTIFICATIONS, "Message notifications")
            SettingChoice(vm, AppSetting.MESSAGE_TONE, "Message tone", tones)
            SettingChoice(vm, AppSetting.VIBRATION, "Vibration", vibrations)
            SettingSwitch(vm, AppSetting.MESSAGE_HIGH_PRIORITY, "High priority notifications")
            SettingSwitch(vm, AppSetting.GROUP_NOTIFICATIONS, "Group notifications")
            SettingChoice(vm, AppSetting.GROUP_TONE, "Group tone", tones)
            SettingChoice(vm, AppSetting.GROUP_VIBRATION, "Group vibration", vibrations)
            SettingSwitch(vm, AppSetting.GROUP_HIGH_PRIORITY, "Group high priority notifications")
            SettingSwitch(vm, AppSetting.CALL_NOTIFICATIONS, "Call notifications")
            SettingChoice(vm, AppSetting.CALL_TONE, "Ringtone", tones)
            SettingChoice(vm, AppSetting.CALL_VIBRATION, "Call vibration", vibrations)
            SettingSwitch(vm, AppSetting.NOTIFICATION_PREVIEWS, "Show previews", "Show message text in notifications")
        }
    }
}

@Composable
internal fun GroupSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    SettingsPage("Group", onBack) {
        SettingsScroll {
            // Every row on this page and on the calls page uses a literal string key.
            SettingSwitch(vm, "group_reactions", "Group reactions")
            SettingSwitch(vm, "request_incoming", "Incoming group requests")
            SettingSwitch(vm, "request_approval", "Ask before I am added to a group")
        }
    }
}

@Composable
internal fun CallSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    SettingsPage("Calls", onBack) {
        SettingsScroll {
            SettingSwitch(vm, "global_call_screenshot", "Allow screenshots in calls")
            SettingSwitch(vm, "global_call_record", "Allow call recording")
            SettingSwitch(vm, "voice_mute", "Start voice calls muted")
            SettingSwitch(vm, "video_mute", "Start video calls muted")
            SettingSwitch(vm, "video_off", "Start video calls with the camera off")
            SettingSwitch(vm, "video_blur", "Blur my video background")
        }
    }
}
