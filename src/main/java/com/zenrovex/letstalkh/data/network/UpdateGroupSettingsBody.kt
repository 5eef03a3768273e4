/*
 * Holds group setting changes; every field is nullable and defaults to null, so a caller can fill
 * in any subset.
 */
package com.zenrovex.letstalkh.data.network

data class UpdateGroupSettingsBody(
    val allow_screenshot: Boolean? = null,
    val allow_screenshot_video_call: Boolean? = null,
    val allow_record_call: Boolean? = null,
    val allow_send_messages: Boolean? = null,
    val allow_edit_group_settings: Boolean? = null,
    val screenshot_mode: String? = null
)
