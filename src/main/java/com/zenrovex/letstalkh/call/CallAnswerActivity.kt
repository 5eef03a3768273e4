/*
 * Answers an incoming call from its notification. On each resume it checks local access and
 * confirms the current call still matches the notification's call id and is ringing. It then
 * requests the microphone, plus the camera for video calls, and accepts only if every permission
 * is granted. Either way the permission result opens the main activity and closes this screen.
 */
package com.zenrovex.letstalkh.call

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.security.SelfDestructManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint
class CallAnswerActivity : Hilt_CallAnswerActivity() {
    @Inject lateinit var calls: VoiceCallManager
    @Inject lateinit var selfDestruct: SelfDestructManager
    private var requested = false
    private var securityCheck: Job? = null
    /**
     * The callback checks the call again because it may have ended while the dialog was open, and
     * an empty result does not count as granted.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (matchingCall() != null && grants.isNotEmpty() && grants.values.all { it }) calls.acceptCall()
            showCall()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the screen appear over the lock screen and wake the display; API 27+ uses activity
        // methods, older releases use window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        requested = savedInstanceState?.getBoolean("requested") == true
    }

    override fun onResume() {
        super.onResume()
        // The permission dialog pauses and resumes this activity, so the saved requested flag
        // stops a second request, and a running check is not started twice.
        if (requested || securityCheck?.isActive == true) return
        securityCheck = lifecycleScope.launch {
            val authorized = selfDestruct.checkLocalAccess()
            if (!authorized) {
                finish()
                return@launch
            }
            val call = matchingCall()
            if (call == null) {
                finish()
                return@launch
            }
            // Set before launching, so the resume after the dialog returns early.
            requested = true
            val required = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (call.mediaType == CallMediaType.AUDIO_VIDEO) add(Manifest.permission.CAMERA)
            }.toTypedArray()
            permissions.launch(required)
        }
    }
    override fun onPause() {
        // Drops a pending access check when the activity leaves the foreground; the next resume
        // starts a fresh one.
        securityCheck?.cancel()
        super.onPause()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("requested", requested); super.onSaveInstanceState(outState)
    }

    private fun matchingCall(): ActiveCallInfo? {
        val call = calls.currentCall.value ?: return null
        val requestedId = intent.getStringExtra("NOTIFICATION_CALL_ID")
        return call.takeIf { it.callId == requestedId && it.state == CallState.INCOMING_RINGING }
    }
    private fun showCall() {
        startActivity(mainActivityIntent(this).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("NOTIFICATION_CALL_ID", intent.getStringExtra("NOTIFICATION_CALL_ID"))
        })
        finish()
    }
}
