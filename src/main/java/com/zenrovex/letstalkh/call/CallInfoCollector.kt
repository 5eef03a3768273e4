/*
 * Reacts to each active-call update by starting or stopping the incoming ringtone, vibration and
 * outgoing ringback. Ringing starts once per call id: ringingCallId records the call already
 * ringing, so repeated INCOMING_RINGING emissions for that call don't restart it. Any other state,
 * including null, stops incoming ringing. Only OUTGOING_RINGING keeps ringback running.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.service.notificationTone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CallInfoCollector(
    private val manager: VoiceCallManager,
    private val scope: CoroutineScope,
) : FlowCollector<ActiveCallInfo?> {
    override suspend fun emit(value: ActiveCallInfo?) {
        if (value?.state == CallState.INCOMING_RINGING) {
            // A new ringing call first stops any tone and vibration left from a previous one.
            if (manager.ringingCallId != value.callId) {
                manager.stopIncomingRinging()
                manager.ringingCallId = value.callId
                val prefs = SecurePreferences(manager.context)
                // Tone and vibration both depend on call_notifications being "true".
                if (prefs.getAppSetting("call_notifications") == "true") {
                    val toneId = prefs.getAppSetting("call_tone")
                    if (toneId != "silent") {
                        // Failures while loading or playing the tone are swallowed, so vibration
                        // still runs.
                        runCatching {
                            val soundUri = notificationTone(manager.context, toneId, RingtoneManager.TYPE_RINGTONE)
                            manager.incomingTone = soundUri?.let { RingtoneManager.getRingtone(manager.context, it) }?.apply {
                                audioAttributes = AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                                // isLooping needs API 28 (P), and below it the flag is not set.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                                play()
                            }
                        }
                    }
                    val vibration = prefs.getAppSetting("call_vibration")
                    if (vibration != "off") {
                        runCatching {
                            @Suppress("DEPRECATION")
                            val vibrator = manager.context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                            // The waveform repeats from index 0. For "long" it waits 0 ms, buzzes
                            // 600 ms and pauses 1000 ms, then repeats. Other settings buzz for 150
                            // ms.
                            val duration = if (vibration == "long") 600L else 150L
                            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, duration, 1_000), 0))
                        }
                    }
                }
            }
        } else {
            manager.stopIncomingRinging()
        }
        if (value?.state == CallState.OUTGOING_RINGING) manager.startRingback(value.callId) else manager.stopRingback()
    }
}
