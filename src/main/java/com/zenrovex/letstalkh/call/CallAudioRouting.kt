/*
 * Sets up call audio: speech attributes for voice communication that, on Android 10+, forbid other
 * apps from capturing playback, and routing between speaker, headset and earpiece. On Android 12+
 * routing picks a communication device from the system's list, while older releases only toggle
 * the speakerphone flag. Routing errors are logged rather than thrown.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.util.Log

object CallAudioRouting {
    fun attributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE) }.build()

    fun speaker(context: Context, enabled: Boolean) {
        try {
            val audio = context.getSystemService(AudioManager::class.java)!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audio.availableCommunicationDevices
                // Only the first external device in the system's order is used, so with two
                // headsets the earlier one wins.
                val external = devices.firstOrNull {
                    it.type in setOf(
                        android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        android.media.AudioDeviceInfo.TYPE_BLE_HEADSET,
                        android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        android.media.AudioDeviceInfo.TYPE_USB_HEADSET,
                        android.media.AudioDeviceInfo.TYPE_HEARING_AID,
                    )
                }
                // Speaker wins when enabled; otherwise prefer an attached headset, then the earpiece.
                val route = if (enabled) devices.firstOrNull {
                    it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } else external ?: devices.firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                // When no suitable device exists, any explicit choice is cleared and routing is
                // left to the system.
                if (route != null) audio.setCommunicationDevice(route) else audio.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION") audio.isSpeakerphoneOn = enabled
            }
        } catch (e: RuntimeException) {
            Log.w("CallAudioRouting", "Audio route unavailable", e)
        }
    }

    /**
     * Only Android 12+ has an explicit communication device to release, so older releases do
     * nothing here.
     */
    fun clear(context: Context) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(AudioManager::class.java)!!.clearCommunicationDevice()
            }
        }.onFailure { Log.w("CallAudioRouting", "Could not release audio route", it) }
    }
}
