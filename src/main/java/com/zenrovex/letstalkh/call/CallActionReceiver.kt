/*
 * Handles a notification action broadcast by ending the current call in VoiceCallManager, but only
 * when the broadcast names that call and it has not already ended.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.content.Intent

import com.zenrovex.letstalkh.data.db.entities.CallStatus

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class CallActionReceiver : Hilt_CallActionReceiver() {
    @Inject lateinit var calls: VoiceCallManager

    override fun onReceive(context: Context, intent: Intent) {
        // Hilt's generated receiver injects fields in onReceive, so this must run before calls is
        // used.
        super.onReceive(context, intent)
        val callId = intent.getStringExtra("NOTIFICATION_CALL_ID") ?: return
        val current = calls.currentCall.value ?: return
        if (current.callId != callId || current.state == CallState.ENDED) return
        // An incoming call that is still ringing is recorded as DECLINED, and any other live state
        // ends as ANSWERED.
        calls.endCall(
            if (current.state == CallState.INCOMING_RINGING) {
                CallStatus.DECLINED
            } else {
                CallStatus.ANSWERED
            }
        )
    }
}
