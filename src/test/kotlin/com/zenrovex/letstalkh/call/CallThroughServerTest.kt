/*
 * Runs two copies of the app in one Robolectric process against the local server and checks calls
 * end to end. alice's phone wraps the application in a PhoneContext that prefixes her preference
 * and database names and records the services she asks for; her repositories and call managers are
 * built by hand. bob's phone is the application itself, with its parts taken from a created
 * BackgroundSyncService. setUp signs both up, makes them contacts and connects them. Tests then
 * drive calls through pumpUntil, which starts each requested CallNotificationService with that
 * phone's own call manager and idles the main looper until a condition holds.
 */
package com.zenrovex.letstalkh.call

import android.Manifest
import org.robolectric.annotation.Config
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.Vibrator
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.service.BackgroundSyncService
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.di.AppModule
import com.zenrovex.letstalkh.di.CoilModule
import com.zenrovex.letstalkh.di.DatabaseModule
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.media.LocalMessageTranslator
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.service.MessageNotificationManager
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Two phones in one process, each the app with its own preferences, database and socket to the local server,
 * its call parts joined as the Dagger component joins them: Alice calls Bob, whose phone rings; he answers,
 * both connect, toggles reach the call state, a lost transport starts recovery, Alice hangs up and both call logs hold the call. Then a group
 * call: Alice starts it and Bob joins, then leaves it for a private call. A call whose service the system never brings
 * to the foreground fails; one nobody answers reaches the offline callee as a missed call.
 */
@RunWith(RobolectricTestRunner::class)
class CallThroughServerTest {
    /**
     * bob's context, whose component supplies his parts in open.
     */
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    /**
     * Every call service that pumpUntil starts; tearDown destroys them all.
     */
    private val services = mutableListOf<ServiceController<CallNotificationService>>()
    private lateinit var alice: Phone
    private lateinit var bob: Phone

    /**
     * Runs for each test instance before setUp. It registers a front-facing camera and grants
     * audio and camera permissions, so call code finds both.
     */
    init {
        LocalServer.start()
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /** A phone's own storage in this shared process (its preferences and database files carry its name), and the services it asks for. */
    private class PhoneContext(base: Context, private val owner: String) : ContextWrapper(base) {
        /**
         * Filled by startForegroundService instead of starting anything; pumpUntil drains it.
         */
        val startedServices = mutableListOf<Intent>()
        /**
         * Returns itself, so code that asks for the application context still gets the prefixed
         * storage.
         */
        override fun getApplicationContext(): Context = this
        /**
         * For example, owner "alice" and name "x" open the file "alice.x".
         */
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$owner.$name", mode)
        override fun getDatabasePath(name: String): File = super.getDatabasePath("$owner.$name")
        /**
         * Returns the intent's component, as if the start had succeeded.
         */
        override fun startForegroundService(service: Intent): ComponentName? = service.component.also { startedServices += service }
    }

    /**
     * One user's phone: signed up, identity and pre-keys in place, its database open. Given the application as its
     * context, the phone is the app itself, its parts those of the app's Dagger component.
     */
    private inner class Phone(name: String, val context: Context = PhoneContext(app, name)) {
        val prefs = SecurePreferences(context)
        val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
        val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
        /**
         * When the context is the application, the holder of the app's ChatRepository is reused;
         * otherwise DatabaseModule builds a separate one.
         */
        val holder = if (context === app) app.chatRepository.databaseHolder else DatabaseModule.provideDatabaseHolder(context)
        /**
         * Each phone has its own coroutine scope, cancelled in close.
         */
        val scope = AppModule.provideApplicationScope()
        val history = CallHistoryRepository(context, holder, scope)
        val pin = LocalServer.freshPin()
        val userId: String
        lateinit var chats: ChatRepository
        lateinit var groups: GroupRepository
        lateinit var calls: VoiceCallManager
        lateinit var signaling: CallSignalingCoordinator
        lateinit var groupCalls: GroupCallManager
        /**
         * Null when no call is active, as the tests' safe calls expect.
         */
        val call get() = calls.currentCall.value

        init {
            val email = "${UUID.randomUUID()}@mail.example"
            val signing = sodium.cryptoSignKeypair()!!
            // The identity key goes to the server as lowercased hex, the same form saved below.
            val registered = LocalServer.signUp(api, email, pin, signing.publicKey.asHexString.lowercase())
            userId = registered.user_id
            prefs.setJwtToken(registered.token)
            prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
            prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
            prefs.saveUserId(userId)
            prefs.saveLetsTalkhPin(pin)
            // Database key of 32 bytes, each equal to the name's length: "alice" gives 32 bytes of
            // 5 and "bob" 32 bytes of 3.
            holder.initialize(ByteArray(32) { name.length.toByte() })
            // LetsTalkhDatabase keeps one open database a process; the next phone opens its own.
            LetsTalkhDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            // The master key is generated if missing before the generator uses the key store.
            // assertTrue fails setup if the bundle is refused.
            val generator = PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)
            val uploader = PreKeyUploader(api, generator, holder, sodium)
            assertTrue(runBlocking { uploader.uploadInitialBundle(userId, signing.publicKey.asHexString.lowercase(), signing.secretKey.asBytes) })
        }

        /** The app's parts, as the Dagger component builds them, and the socket; call signalling starts with them. */
        fun open() {
            // For the application's phone, creating BackgroundSyncService lets the app's component
            // fill in its fields. Those supply the component's own repositories, signalling and
            // group call manager.
            if (context === app) {
                val parts = Robolectric.buildService(BackgroundSyncService::class.java).create().get()
                chats = parts.chatRepository
                groups = chats.groupRepository.get()
                signaling = parts.callSignalingCoordinator
                // The manager comes from the signalling coordinator, so both act on the same
                // calls.
                calls = signaling.getCallManager()
                groupCalls = parts.groupCallManager
                chats.connect()
                return
            }
            // For the wrapped phone, the same parts are built from DI module providers and
            // constructors, all on this phone's prefs, holder, clients and scope.
            val ratchet = DoubleRatchet(sodium)
            val x3dh = X3DHKeyAgreement(sodium)
            val generator = PreKeyGenerator(sodium, KeyStoreManager(), holder)
            val uploader = PreKeyUploader(api, generator, holder, sodium)
            val repair = IdentityRepairCoordinator(api, uploader, prefs, IdentityProofClient(api, sodium))
            val senderKeys = SenderKeyDistribution(sodium)
            val rotation = GroupKeyRotationManager(sodium, holder, senderKeys)
            val mediaClient = NetworkModule.provideMediaOkHttpClient(AuthInterceptor(prefs))
            val mediaApi = NetworkModule.provideMediaLetsTalkhApi(NetworkModule.provideMediaRetrofit(mediaClient))
            // The lambdas { groups } and { chats } let ChatRepository and GroupRepository refer to
            // each other, though one is constructed first. The statuses provider throws if ever
            // called.
            chats = ChatRepository(
                context, holder, ratchet, api, { groups }, history, mediaApi, mediaClient, x3dh, generator, prefs, sodium,
                MessageNotificationManager(context, prefs), SenderKeyProtocol(sodium), senderKeys, rotation,
                TalkAndFlipEngine(context, prefs, client), LocalMessageTranslator(), repair, scope, { error("no statuses here") },
            )
            groups = GroupRepository(api, holder.groupDao(), holder.groupSettingsDao(), prefs, rotation, { chats }, holder)
            val photos = CallerPhotoRepository(context, api, prefs, { holder.contactDao() }, CoilModule.provideImageLoader(context, client, prefs))
            // The call state manager writes to this phone's call history.
            calls = AppModule.provideVoiceCallManager(context, AppModule.provideCallStateManager(history), scope, api, repair, photos)
            signaling = CallSignalingCoordinator(context, calls, chats, prefs, history, scope)
            groupCalls = GroupCallManager(context, chats, { groups }, holder, prefs, api, calls, history, scope)
            // Connects only after every part above is built.
            chats.connect()
        }

        /**
         * Reads the call's log row straight from this phone's database; it is null until the call
         * is recorded.
         */
        fun logged(callId: String) = runBlocking { holder.callDao().getCall(callId) }

        /**
         * Disconnects first, then closes the group call engine if there is one and disposes the
         * WebRTC engine, ignoring any failure there. Last, it cancels the scope and destroys the
         * database.
         */
        fun close() {
            chats.disconnect()
            groupCalls.engine?.close()
            runCatching { calls.webRtcEngine.dispose() }
            scope.cancel()
            holder.destroy()
        }
    }

    @Before
    fun setUp() = runBlocking {
        // alice is built first with her own prefixed context. bob takes the application, so his
        // holder is the app's.
        alice = Phone("alice")
        bob = Phone("bob", app)
        // bob sends the request and alice accepts it. single fails if alice holds any other
        // received request. Both sides then store the contact in their own databases before their
        // sockets open.
        bob.api.sendContactRequest(SendContactRequestBody(bob.pin, alice.pin, ""))
        val request = alice.api.getContactRequests(alice.pin, "received").body()!!.requests.single()
        alice.api.respondToContactRequest(request.id, RespondToRequestBody("accept", alice.pin))
        syncAcceptedContacts(alice.api, alice.holder.contactDao(), alice.pin)
        syncAcceptedContacts(bob.api, bob.holder.contactDao(), bob.pin)
        alice.open()
        bob.open()
    }

    @After
    fun tearDown() {
        // Services go first, with each destroy failure ignored, then both phones.
        services.forEach { runCatching { it.destroy() } }
        alice.close()
        bob.close()
    }

    @Test
    fun aliceCallsBobWhoAnswersTogglesReachTheStateAndTheHangUpEndsBothCallsIntoTheirLogs() {
        // alice dials bob's PIN, while bob's ringing call names alice by her user id.
        val callId = alice.calls.initiateCall(bob.pin, "Bob", isVideo = true).callId
        pumpUntil("bob's phone rings") { bob.call?.state == CallState.INCOMING_RINGING }
        assertEquals(callId to alice.userId, bob.call!!.callId to bob.call!!.peerId)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only ringing call notifications count: the call category with a full-screen intent.
        fun ringing() = notifications.allNotifications.filter { it.category == Notification.CATEGORY_CALL && it.fullScreenIntent != null }
        assertEquals("Incoming video call", ringing().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        pumpUntil("bob's phone vibrates") { vibrator.isVibrating } // the call settings' vibration, on by default
        CallNotificationService.refreshCallerPhoto(bob.context, bob.call!!, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) { bob.call } // her photo arrives while it rings

        // Bob taps Answer: CallAnswerActivity checks the device, has the permissions and accepts
        val answer = ringing().single().actions.map { shadowOf(it.actionIntent).savedIntent }
            .single { it.component?.className == CallAnswerActivity::class.java.name }
        // Starts CallAnswerActivity with the Answer action's saved intent, as a tap would.
        Robolectric.buildActivity(CallAnswerActivity::class.java, answer).setup()
        pumpUntil("both connected") { alice.call?.state == CallState.CONNECTED && bob.call?.state == CallState.CONNECTED }
        // Answering must remove the ringing notification.
        assertTrue(ringing().isEmpty())
        assertNotNull(shadowOf(services.map { it.get() }.last { it.callManager === bob.calls }).lastForegroundNotification.getLargeIcon()) // and stays on his ongoing call
        assertFalse(vibrator.isVibrating)

        // Muting must change both the call state and the local WebRTC audio track.
        bob.calls.toggleMute()
        assertTrue(bob.call!!.isMuted)
        assertFalse(bob.calls.webRtcEngine.localAudioTrack!!.enabled())
        alice.signaling.toggleVideo() // camera off: her state and, through the server, Bob's view of her
        assertFalse(alice.call!!.isVideoOn)
        pumpUntil("bob sees her camera off") { bob.call?.isRemoteVideoEnabled == false }
        alice.signaling.toggleVideo()
        assertTrue(alice.call!!.isVideoOn)
        pumpUntil("bob sees her camera on") { bob.call?.isRemoteVideoEnabled == true }

        bob.calls.webRtcEngine.peerConnection!!.close() // the transport drops: Alice's side starts recovering
        pumpUntil("alice reconnecting") { alice.call?.isReconnecting == true }

        alice.calls.endCall()
        // Both log rows are written by each phone on its own, so the test waits until each has
        // endedAt.
        pumpUntil("the call ends in both logs") { alice.logged(callId)?.endedAt != null && bob.logged(callId)?.endedAt != null }
        // bob's current call may already be gone or may still be in ENDED.
        assertTrue(bob.call == null || bob.call!!.state == CallState.ENDED)
        val outgoing = alice.logged(callId)!!
        val incoming = bob.logged(callId)!!
        // alice's row names bob by the PIN she dialled, and bob's row names alice by her user id;
        // both are ANSWERED.
        assertEquals(Triple(CallStatus.ANSWERED, CallDirection.OUTGOING, bob.pin), Triple(outgoing.status, outgoing.direction, outgoing.peerId))
        assertEquals(Triple(CallStatus.ANSWERED, CallDirection.INCOMING, alice.userId), Triple(incoming.status, incoming.direction, incoming.peerId))
    }

    @Test
    fun aCallWhoseServiceNeverReachesTheForegroundFails() {
        val callId = alice.calls.initiateCall(bob.pin, "Bob").callId
        (alice.context as PhoneContext).startedServices.clear() // the system never brings her call service up: no media, the call fails
        // Her startedServices list is empty, so pumpUntil has no call service to start for her.
        // Six seconds of main-looper time are run before waiting for FAILED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        pumpUntil("the call fails") { alice.logged(callId)?.status == CallStatus.FAILED }
    }

    @Test
    fun anUnansweredCallReachesTheOfflineCalleeAsAMissedCall() {
        // bob's socket is closed before the call starts, so he cannot receive it live.
        bob.chats.disconnect()
        val callId = alice.calls.initiateCall(bob.pin, "Bob").callId
        // Waits until her call has a media generation before the clock moves on.
        pumpUntil("her call's media is up") { alice.calls.activeMediaGeneration != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46)) // nobody answers
        pumpUntil("alice's call ends") { alice.logged(callId)?.endedAt != null }

        // After reconnecting, bob must hold the missed call both in his call log and as a message
        // with the id missed-call:<callId> and its text.
        bob.chats.connect()
        pumpUntil("bob's log holds the missed call") { bob.logged(callId)?.status == CallStatus.MISSED }
        assertEquals("Missed voice call", runBlocking { bob.holder.messageDao().getMessageById("missed-call:$callId") }!!.content)
    }

    @Test
    fun aGroupCallStartsAndASecondMemberJoins() {
        val groupId = runBlocking {
            // alice creates the group with bob as its member, and bob accepts before any call.
            // getOrThrow fails the test on a failed creation.
            alice.groups.createGroup("Team", "", "", listOf(bob.pin)).getOrThrow().also {
                assertTrue(bob.groups.respondToGroupRequest(it, true).isSuccess)
            }
        }
        alice.groupCalls.start(groupId, video = false)
        // bob's session must arrive as incoming, with the same session id and group as alice's.
        pumpUntil("bob's phone rings") { bob.groupCalls.session.value?.incoming == true }
        val invite = bob.groupCalls.session.value!!
        assertEquals(alice.groupCalls.session.value!!.id to groupId, invite.id to invite.groupId)

        bob.groupCalls.accept()
        // Each side must list the other as Connected; singleOrNull also fails on a duplicate
        // entry.
        pumpUntil("both connected") {
            alice.groupCalls.session.value?.participants?.singleOrNull { it.id == bob.userId }?.status == "Connected" &&
                bob.groupCalls.session.value?.participants?.singleOrNull { it.id == alice.userId }?.status == "Connected"
        }
        assertTrue(bob.groupCalls.session.value!!.joined)

        bob.calls.initiateCall("nobody", "Nobody") // a private call makes Bob leave: Alice is told and drops him
        // bob is her only other member, so an empty participant list means he has been dropped.
        pumpUntil("alice sees bob leave") { alice.groupCalls.session.value?.participants?.isEmpty() == true }
    }

    /** Runs the main looper until [condition] holds, starting the call services the phones ask for as the system would. */
    private fun pumpUntil(what: String, condition: () -> Boolean) {
        // A 30-second wall-clock limit on the whole wait, checked once per round.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out: $what" }
            // Each round drains every service intent the phones asked for: alice's from her
            // PhoneContext list, bob's from the application's shadow. Only CallNotificationService
            // intents are started; all others are dropped.
            for (phone in listOf(alice, bob)) {
                while (true) {
                    val intent = (phone.context as? PhoneContext)?.startedServices?.removeFirstOrNull()
                        ?: (if (phone === bob) shadowOf(app).nextStartedService else null) ?: break
                    // Start ids count up from 1 across all services started in a test.
                    if (intent.component?.className != CallNotificationService::class.java.name) continue
                    // Each phone's own call manager, which for Alice is not the app component's, is handed over by hand.
                    services += Robolectric.buildService(CallNotificationService::class.java, intent)
                        .apply { get().callManager = phone.calls }.startCommand(0, services.size + 1)
                }
            }
            // Runs everything due on the main looper, then sleeps 10 ms so socket and server
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
