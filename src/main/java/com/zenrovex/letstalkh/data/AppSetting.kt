/*
 * Defines the string keys for app preferences, a default value for each, and a validator that
 * accepts only the allowed values for each key. Every value is a string, so booleans and numbers
 * are checked by exact text. The language map supplies both the display names and the tags that
 * APP_LANGUAGE accepts.
 */
package com.zenrovex.letstalkh.data

object AppSetting {
    const val THEME = "theme"
    const val AUDIO_VISIBILITY = "audio_visibility"
    const val ENTER_SEND = "enter_send"
    const val SCREEN_HOURS = "screen_hours"
    const val BATTERY_SAVER = "battery_saver"
    const val FONT_STYLE = "font_style"
    const val FONT_SIZE = "font_size"
    const val MESSAGE_NOTIFICATIONS = "message_notifications"
    const val GROUP_NOTIFICATIONS = "group_notifications"
    const val CALL_NOTIFICATIONS = "call_notifications"
    const val NOTIFICATION_PREVIEWS = "notification_previews"
    const val MESSAGE_TONE = "message_tone"
    const val GROUP_TONE = "group_tone"
    const val CALL_TONE = "call_tone"
    const val VIBRATION = "vibration"
    const val GROUP_VIBRATION = "group_vibration"
    const val CALL_VIBRATION = "call_vibration"
    const val MESSAGE_HIGH_PRIORITY = "message_high_priority"
    const val GROUP_HIGH_PRIORITY = "group_high_priority"
    const val APP_LANGUAGE = "app_language"
    const val DEVICE_CREDENTIAL = "device_credential"
    const val FACE_UNLOCK = "face_unlock"

    /**
     * Gives a default for each key. Some keys, such as "message_reactions" or "video_blur", have
     * no constant in this object and appear only as literal strings here and in booleans.
     */
    val defaults: Map<String, String> = mapOf(
        THEME to "light",
        AUDIO_VISIBILITY to "false",
        ENTER_SEND to "false",
        SCREEN_HOURS to "0",
        BATTERY_SAVER to "false",
        FONT_STYLE to "Nunito",
        FONT_SIZE to "1.0",
        MESSAGE_NOTIFICATIONS to "true",
        GROUP_NOTIFICATIONS to "true",
        CALL_NOTIFICATIONS to "true",
        NOTIFICATION_PREVIEWS to "true",
        MESSAGE_TONE to "default",
        GROUP_TONE to "default",
        CALL_TONE to "default",
        VIBRATION to "default",
        GROUP_VIBRATION to "default",
        CALL_VIBRATION to "default",
        MESSAGE_HIGH_PRIORITY to "true",
        GROUP_HIGH_PRIORITY to "true",
        APP_LANGUAGE to "en",
        DEVICE_CREDENTIAL to "false",
        FACE_UNLOCK to "false",
        "message_reactions" to "true",
        "group_reactions" to "true",
        "request_incoming" to "true",
        "request_approval" to "true",
        "status_reactions" to "true",
        "global_call_screenshot" to "false",
        "global_call_record" to "false",
        "voice_mute" to "false",
        "video_mute" to "false",
        "video_off" to "false",
        "video_blur" to "false",
    )

    /**
     * Keys whose values must be exactly "true" or "false". valid checks this set first, so no
     * later branch ever tests a key in this set.
     */
    private val booleans = setOf(
        AUDIO_VISIBILITY,
        ENTER_SEND,
        BATTERY_SAVER,
        MESSAGE_NOTIFICATIONS,
        GROUP_NOTIFICATIONS,
        CALL_NOTIFICATIONS,
        NOTIFICATION_PREVIEWS,
        MESSAGE_HIGH_PRIORITY,
        GROUP_HIGH_PRIORITY,
        DEVICE_CREDENTIAL,
        FACE_UNLOCK,
        "message_reactions",
        "group_reactions",
        "request_incoming",
        "request_approval",
        "status_reactions",
        "global_call_screenshot",
        "global_call_record",
        "voice_mute",
        "video_mute",
        "video_off",
        "video_blur",
    )

    /**
     * Branches are matched in order, and any key not named here returns false, so an unknown key
     * like "foo" never validates. Comparisons are exact strings: FONT_SIZE accepts "1.0" but
     * rejects "1" and "1.00", and SCREEN_HOURS accepts "0" through "4" only.
     */
    fun valid(key: String, value: String): Boolean = when {
        key in booleans -> value in setOf("true", "false")
        key == THEME -> value in setOf("light", "dark", "system")
        key == SCREEN_HOURS -> value in setOf("0", "1", "2", "3", "4")
        key == FONT_STYLE -> value in setOf("Nunito", "Cambay", "Sans Serif", "Serif", "Monospace")
        key == FONT_SIZE -> value in setOf("0.85", "1.0", "1.15", "1.3")
        key in setOf(MESSAGE_TONE, GROUP_TONE, CALL_TONE) -> value in setOf("default", "silent") ||
            (value.length <= 1024 && value.startsWith("content://"))
        key in setOf(VIBRATION, GROUP_VIBRATION, CALL_VIBRATION) ->
            value in setOf("off", "default", "short", "long")
        // Checks against the tag values, not the display names: "en" passes and "English" fails. A
        // raw "in" also fails until canonicalLanguageTag turns it into "id".
        key == APP_LANGUAGE -> value in languageTags.values
        else -> false
    }

    /** Maps the legacy Indonesian code `in` to `id`. */
    fun canonicalLanguageTag(language: String): String = if (language == "in") "id" else language

    /**
     * Maps display names to tags. linkedMapOf keeps insertion order, so iteration starts with
     * English; valid reads only the values.
     */
    val languageTags = linkedMapOf(
        "English" to "en",
        "Arabic" to "ar",
        "Bengali" to "bn",
        "Chinese (Simplified)" to "zh",
        "Dutch" to "nl",
        "French" to "fr",
        "German" to "de",
        "Hindi" to "hi",
        "Indonesian" to "id",
        "Italian" to "it",
        "Japanese" to "ja",
        "Korean" to "ko",
        "Portuguese" to "pt",
        "Russian" to "ru",
        "Spanish" to "es",
        "Turkish" to "tr",
        "Urdu" to "ur",
    )
}
