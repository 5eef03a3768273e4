/*
 * Holds the action, extra and remote-input keys shared between notification building and action
 * handling, and resolves a stored tone setting to a sound URI.
 */
@file:JvmName("MessageNotificationManagerKt")

package com.zenrovex.letstalkh.service

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.net.toUri

internal const val ACTION_REPLY = "com.zenrovex.letstalkh.action.MESSAGE_REPLY"

internal const val ACTION_SEEN = "com.zenrovex.letstalkh.action.MESSAGE_SEEN"

internal const val EXTRA_MESSAGE = "com.zenrovex.letstalkh.notification.MESSAGE"

internal const val EXTRA_PEER = "com.zenrovex.letstalkh.notification.PEER"

internal const val KEY_REPLY = "message_reply"

/**
 * MainActivity is named rather than referenced (as CallNotificationService does), so notifications can be
 * built before it compiles.
 */
internal const val MAIN_ACTIVITY = "com.zenrovex.letstalkh.MainActivity"

/**
 * "silent" gives null, meaning no sound. Any setting that is not a content URI, or a content URI
 * that cannot be opened for reading, falls back to the platform default for the given type.
 */
fun notificationTone(
    context: Context,
    selection: String,
    type: Int,
): Uri? {
    if (selection == "silent") return null
    val fallback = RingtoneManager.getDefaultUri(type)
    val uri = selection.toUri().takeIf { it.scheme == "content" } ?: return fallback
    val readable = runCatching {
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
    }.getOrDefault(false)
    return if (readable) uri else fallback
}
