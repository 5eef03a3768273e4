/*
 * Holds a group's permission flags, with defaults that deny each permission except
 * allow_send_messages and set screenshot_mode to without_media.
 */
package com.zenrovex.letstalkh.data.network

data class GroupSettingsDto(
    val group_id: String = "",
    val allow_screenshot: Boolean = false,
    val allow_screenshot_video_call: Boolean = false,
    val allow_record_call: Boolean = false,
    val allow_send_messages: Boolean = true,
    val allow_edit_group_settings: Boolean = false,
    val screenshot_mode: String = "without_media"
)
