/*
 * Drives an incoming voice call through VoiceCallManager with no reachable backend and nobody
 * answering, then checks the call-log row, the unread missed count, the missed-call message in the
 * thread and the notification that replaces the ringing one. The manager is built from the same
 * module providers the app uses: a database holder opened with a fixed key, a call-state manager
 * over CallHistoryRepository, and an identity-repair coordinator whose API proxy throws on every
 * request. Main-looper time is advanced so the ring timeout fires without real waiting, and the
 * test then polls until both the database write and the new notification have landed.
 */
package com.zenrovex.letstalkh.call

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.di.AppModule
import com.zenrovex.letstalkh.di.CryptoModule
import com.zenrovex.letstalkh.di.DatabaseModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.IOException
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An incoming call nobody answers rings for 45 seconds, then VoiceCallManager ends it as missed:
 * the call log in the app's database holds it, unread, with its missed-call notice in the thread,
 * and the ringing notification gives way to a missed-call one.
 */
@RunWith(RobolectricTestRunner::class)
class MissedCallTest {
    private val context = RuntimeEnvironment.getApplication()
    private val holder = DatabaseModule.provideDatabaseHolder(context)

    @After
    fun closeDatabase() = holder.destroy()

    @Test
    fun unansweredIncomingCallEndsUpInTheCallLogAsMissed() = runBlocking {
        // The repositories below are given the holder and reach the database through it, so it is
        // opened first.
        holder.initialize(ByteArray(32) { 7 })
        // No backend: every request fails as it does offline.
        val api = Proxy.newProxyInstance(LetsTalkhApi::class.java.classLoader, arrayOf(LetsTalkhApi::class.java)) { _, _, _ ->
            throw IOException("offline")
        } as LetsTalkhApi
        val sodium: LazySodiumAndroid = CryptoModule.provideLazySodium()
        val preferences = SecurePreferences(context)
        // Every request the coordinator or its PreKeyUploader makes reaches the proxy above and
        // throws IOException.
        val repair = IdentityRepairCoordinator(
            api, PreKeyUploader(api, PreKeyGenerator(sodium, KeyStoreManager(), holder), holder, sodium),
            preferences, IdentityProofClient(api, sodium),
        )
        val scope = AppModule.provideApplicationScope()
        // CallHistoryRepository is the call path's handle on the database holder, and the call-log
        // rows checked below are read back through that same holder.
        val calls = VoiceCallManager(
            context, AppModule.provideCallStateManager(CallHistoryRepository(context, holder, scope)), scope, api, repair,
        )
        // A random id keeps this call's log row and its "missed-call:<id>" message apart from
        // anything else in the database.
        val callId = UUID.randomUUID().toString()

        calls.receiveCall(callId, "user-2", "Ada", "v=0", isVideo = false)
        assertEquals(CallState.INCOMING_RINGING, calls.currentCall.value?.state)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Right after receiveCall only the ringing notification exists; the final check expects
        // exactly one notification again, now the missed-call one.
        assertEquals(1, notifications.allNotifications.size)

        // Advances the main looper's clock by 46 seconds, one past the 45-second ring, so any
        // delayed work posted for that span runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        val log = DatabaseModule.provideCallDao(holder)
        // The missed-call write may finish off the main thread, so the loop drains the looper
        // every 20 ms until both conditions hold, stopping after 5 seconds and leaving the asserts
        // to report whatever is missing.
        val deadline = System.currentTimeMillis() + 5_000
        // singleOrNull gives null when there are zero or several notifications, so a ringing
        // notification left beside the missed one keeps the loop waiting.
        fun missedNotice() = notifications.allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE)
        while ((log.getCall(callId)?.endedAt == null || missedNotice() != "Missed voice call") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // The !! fails here if the row never appeared before the deadline.
        val missed = log.getCall(callId)!!
        assertEquals(CallStatus.MISSED, missed.status)
        assertEquals(CallDirection.INCOMING, missed.direction)
        assertFalse(missed.isRead)
        // The count is 1 because this fresh database holds no other unread missed call.
        assertEquals(1, log.unreadMissedCount().first())
        // The thread notice is stored as a message whose id is the call id prefixed with
        // "missed-call:".
        assertEquals("Missed voice call", DatabaseModule.provideMessageDao(holder).getMessageById("missed-call:$callId")?.content)
        // The ringing notification is gone; the missed-call one took its place.
        assertEquals("Missed voice call", missedNotice())
        calls.webRtcEngine.dispose()
    }
}
