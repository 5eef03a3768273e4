/*
 * Posts the incoming-call notification for a ringing audio-and-video call through
 * CallNotificationService's static helpers and reads it back from the shadowed
 * NotificationManager. Exactly one notification must exist, in the call category, with a
 * full-screen intent and the video-call text. Stopping the call service with the same call id must
 * leave none.
 */
package com.zenrovex.letstalkh.call

import android.app.Notification
import android.app.NotificationManager
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An incoming call rings as a full-screen call notification and is cleared when the call ends. */
@RunWith(RobolectricTestRunner::class)
class CallNotificationServiceTest {
    @Test
    fun incomingCallNotificationIsPostedAndCleared() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val call = ActiveCallInfo(
            "5b0f1c2e-6a1d-4f8e-9a43-2f4c1a7e9d10", "user-2", "Ada", CallDirection.INCOMING,
            CallMediaType.AUDIO_VIDEO, CallState.INCOMING_RINGING,
        )

        CallNotificationService.showIncomingCall(context, call)
        // single also fails the test if any other notification was posted alongside it.
        val ringing = notifications.allNotifications.single()
        assertEquals(Notification.CATEGORY_CALL, ringing.category)
        assertNotNull(ringing.fullScreenIntent)
        assertEquals("Incoming video call", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        CallNotificationService.stopCallService(context, call.callId)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
