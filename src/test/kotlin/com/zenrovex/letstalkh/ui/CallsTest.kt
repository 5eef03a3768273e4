/*
 * Drives the main activity's call screens as Alice against a local server. Bob, and in one test
 * Carol, run as phones built by hand in the same process. Each phone's PhoneContext prefixes its
 * preferences and database names and records its foreground-service starts. serving() replays
 * those starts, and the app's own, as CallNotificationService runs, and only then checks each
 * waiting condition. setUp signs Alice in, opens the activity, makes Bob a mutual contact, builds
 * Bob's parts and connects both sockets. close tears down the UI, the phones and Alice's database
 * in turn. The database class's single static instance is cleared or swapped by reflection
 * whenever another phone opens its own.
 */
package com.zenrovex.letstalkh.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.call.CallHistoryRepository
import com.zenrovex.letstalkh.call.CallNotificationService
import com.zenrovex.letstalkh.call.EncryptedCallRecordingStore
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.call.CallerPhotoRepository
import com.zenrovex.letstalkh.call.GroupCallManager
import com.zenrovex.letstalkh.call.VoiceCallManager
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.group.GroupEntity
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
import com.zenrovex.letstalkh.frontCamera
import com.zenrovex.letstalkh.media.LocalMessageTranslator
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.service.MessageNotificationManager
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator
import java.io.File
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Calls through the app's screens: Alice's phone is the app; Bob, her contact, is a second phone in the same process
 * with his own database, socket and call parts (as in call/CallThroughServerTest), driven by hand.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private lateinit var bob: Phone
    /**
     * Set only by the conference test, which is why serving() and close() treat it as optional.
     */
    private var carol: Phone? = null
    private lateinit var alice: TestAccount
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var alicePin: String
    private lateinit var aliceUserId: String

    /**
     * JUnit builds a new instance for each test, so this runs before every test. Granting the
     * microphone and camera up front keeps calls from asking; the tests about refusals deny them
     * again.
     */
    init {
        LocalServer.start()
        frontCamera(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /** Bob's storage in this shared process: his preferences and database files carry his name; his call service starts by hand. */
    private class PhoneContext(base: Context, private val owner: String) : ContextWrapper(base) {
        val startedServices = mutableListOf<Intent>()
        /**
         * Returns itself, so code that asks for the application context still goes through these
         * overrides instead of reaching the shared application.
         */
        override fun getApplicationContext(): Context = this
        /**
         * The owner prefixes every file: owner bob and name settings give bob.settings. Bob's
         * files therefore never collide with Alice's.
         */
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$owner.$name", mode)
        override fun getDatabasePath(name: String): File = super.getDatabasePath("$owner.$name")
        /**
         * Records the intent instead of starting the service and returns its component as a
         * successful start would; serving() starts it later.
         */
        override fun startForegroundService(service: Intent): ComponentName? = service.component.also { startedServices += service }
    }

    /** Bob's phone: signed up, identity and pre-keys in place, his call parts joined as the Dagger component joins them. */
    private inner class Phone(name: String) {
        val context = PhoneContext(app, name)
        val prefs = SecurePreferences(context)
        val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
        val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
        val holder = DatabaseModule.provideDatabaseHolder(context)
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
         * Bob's current call, or null when he has none.
         */
        val call get() = calls.currentCall.value

        init {
            val signing = sodium.cryptoSignKeypair()!!
            val registered = LocalServer.signUp(api, "${UUID.randomUUID()}@mail.example", pin, signing.publicKey.asHexString.lowercase())
            userId = registered.user_id
            prefs.setJwtToken(registered.token)
            prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
            prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
            prefs.saveUserId(userId)
            prefs.saveLetsTalkhPin(pin)
            holder.initialize(ByteArray(32) { 7 })
            // LetsTalkhDatabase keeps one open database a process; the app opens its own.
            LetsTalkhDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            val uploader = PreKeyUploader(api, PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder), holder, sodium)
            // Bob's signed pre-key bundle must be on the server before anyone can open an
            // encrypted session with him.
            assertTrue(runBlocking { uploader.uploadInitialBundle(userId, signing.publicKey.asHexString.lowercase(), signing.secretKey.asBytes) })
        }

        /**
         * Builds Bob's repositories and call managers in dependency order. ChatRepository and
         * GroupRepository each reach the other through a lambda: chats is built before groups is
         * assigned, and each lambda is read only later. Reading it earlier would hit the unset
         * lateinit. The socket connects last, once every part exists.
         */
        fun open() {
            val generator = PreKeyGenerator(sodium, KeyStoreManager(), holder)
            val uploader = PreKeyUploader(api, generator, holder, sodium)
            val repair = IdentityRepairCoordinator(api, uploader, prefs, IdentityProofClient(api, sodium))
            val senderKeys = SenderKeyDistribution(sodium)
            val rotation = GroupKeyRotationManager(sodium, holder, senderKeys)
            val mediaClient = NetworkModule.provideMediaOkHttpClient(AuthInterceptor(prefs))
            val mediaApi = NetworkModule.provideMediaLetsTalkhApi(NetworkModule.provideMediaRetrofit(mediaClient))
            // The statuses lambda fails any test that reaches it.
            chats = ChatRepository(
                context, holder, DoubleRatchet(sodium), api, { groups }, history, mediaApi, mediaClient, X3DHKeyAgreement(sodium), generator,
                prefs, sodium, MessageNotificationManager(context, prefs), SenderKeyProtocol(sodium), senderKeys, rotation,
                TalkAndFlipEngine(context, prefs, client), LocalMessageTranslator(), repair, scope, { error("no statuses here") },
            )
            groups = GroupRepository(api, holder.groupDao(), holder.groupSettingsDao(), prefs, rotation, { chats }, holder)
            val photos = CallerPhotoRepository(context, api, prefs, { holder.contactDao() }, CoilModule.provideImageLoader(context, client, prefs))
            // The VoiceCallManager is built through AppModule, with a call state manager over
            // Bob's history.
            calls = AppModule.provideVoiceCallManager(context, AppModule.provideCallStateManager(history), scope, api, repair, photos)
            signaling = CallSignalingCoordinator(context, calls, chats, prefs, history, scope)
            groupCalls = GroupCallManager(context, chats, { groups }, holder, prefs, api, calls, history, scope)
            chats.connect()
        }

        /**
         * Reads Bob's stored row for a call id; it is null until the call has been written.
         */
        fun logged(callId: String) = runBlocking { holder.callDao().getCall(callId) }

        /**
         * Stops the socket first, then the call engines, then the coroutine scope, and destroys
         * the database last, after the scope's work is cancelled. Disposing the WebRTC engine is
         * wrapped so a failure there does not stop the rest.
         */
        fun close() {
            chats.disconnect()
            groupCalls.engine?.close()
            runCatching { calls.webRtcEngine.dispose() }
            scope.cancel()
            holder.destroy()
        }
    }

    /** Alice registered without the app lock and at home, with pre-keys published; Bob her contact. */
    @Before
    fun setUp() {
        alice = TestAccount("Alice")
        alicePin = alice.pin
        aliceUserId = alice.userId
        // Bob is created before the app's activity, so his init clears the shared database
        // instance before the app opens Alice's database.
        bob = Phone("bob")
        alice.signInOnThisPhone(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The home tab's title shows once Alice is signed in and the activity is composed.
        ui.awaitText("Chats")
        alice.publishPhonePreKeys(app)
        runBlocking {
            // Bob asks and Alice accepts. Both then pull the accepted contact into their own
            // databases, so either side can call the other.
            bob.api.sendContactRequest(SendContactRequestBody(bob.pin, alicePin, ""))
            val request = alice.api.getContactRequests(alicePin, "received").body()!!.requests.single()
            alice.api.respondToContactRequest(request.id, RespondToRequestBody("accept", alicePin))
            syncAcceptedContacts(alice.api, app.chatRepository.databaseHolder.contactDao(), alicePin)
            syncAcceptedContacts(bob.api, bob.holder.contactDao(), bob.pin)
        }
        // Bob's parts are built only after his contacts are synced, and both sockets connect last.
        bob.open()
        app.chatRepository.connect()
    }

    @After
    fun close() {
        // The UI closes first, then Bob and Carol, and Alice's repository and database last.
        ui.close()
        bob.close()
        carol?.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /**
     * Alice's call as the activity's call state manager holds it; it is null before a call and
     * after it ends.
     */
    private val aliceCall get() = activity.callStateManager.currentCall.value

    /** Starts the call services the phones ask for, as the system would, then tells whether [condition] holds. */
    private fun serving(condition: () -> Boolean): Boolean {
        // Each phone's queue is drained to empty on every call, and intents for any other service
        // are dropped without being started.
        for (phone in listOfNotNull(bob, carol)) while (true) {
            val intent = phone.context.startedServices.removeFirstOrNull() ?: break
            if (intent.component?.className != CallNotificationService::class.java.name) continue
            // The phone's own VoiceCallManager is set on the service before startCommand, so the
            // service acts on that phone's calls.
            Robolectric.buildService(CallNotificationService::class.java, intent).apply { get().callManager = phone.calls }.startCommand(0, 1)
        }
        while (true) {
            // Alice's service starts come from the application's shadow and are started with
            // create() first.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != CallNotificationService::class.java.name) continue
            Robolectric.buildService(CallNotificationService::class.java, intent).create().startCommand(0, 1)
        }
        return condition()
    }

    /**
     * Taps the last unmerged node whose text matches, through its nearest clickable ancestor.
     * Taking the last node picks, for example, a dialog's button over an earlier node with the
     * same label.
     */
    private fun clickLabel(text: String) {
        val label = ui.nodes(merged = false).last { ui.textOf(it) == text }
        generateSequence(label) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!()
        ui.settle()
    }

    /** Taps the answer slider's knob, which answers when tapped as when dragged. */
    private fun answer() = ui.nodes(merged = false).single { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Slide up to answer") == true }
        .config[SemanticsActions.OnClick].action!!()

    /**
     * True when any unmerged node's content description contains the text.
     */
    private fun described(text: String) = ui.nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }

    /**
     * Bob's name as Alice's contacts store it: his display name, or his pin when the name is
     * blank, so assertions match whatever the sync stored.
     */
    private fun bobName() = runBlocking { app.chatRepository.databaseHolder.contactDao().getContactByPin(bob.pin) }!!.let { it.displayName.ifBlank { it.pin } }

    @Test
    fun bobsCallRingsAliceWhoAnswersFromTheScreenMuteHoldAndVideoRequestsShowAndTheCallEndsInHerLog() {
        // Bob calls from his phone; the returned call id ties the later checks to both logs.
        val callId = bob.calls.initiateCall(alicePin, "Alice").callId
        // Ringing counts only when Alice's state is INCOMING_RINGING and both the incoming-call
        // title and Bob's name are on screen.
        ui.await("alice's phone rings") { serving { aliceCall?.state == CallState.INCOMING_RINGING && "Incoming voice call" in ui.texts() && bobName() in ui.texts() } }
        answer()
        // Each poll starts the phones' queued call services until both sides report CONNECTED.
        ui.await("both connected") { serving { aliceCall?.state == CallState.CONNECTED && bob.call?.state == CallState.CONNECTED } }

        ui.await("her call controls") { described("Mute microphone") }
        ui.clickText("Mute microphone")
        ui.await("her microphone shows muted") { described("Unmute microphone") }
        ui.clickText("Unmute microphone")
        ui.clickText("Hold call")
        ui.awaitText("On hold")
        ui.clickText("Resume call")
        ui.await("the call runs again") { "On hold" !in ui.texts() && described("Hold call") }
        ui.clickText("Minimize call")
        ui.awaitText("Ongoing call") // the small panel over her home screen
        ui.clickText("Ongoing call")
        ui.await("her call screen again") { described("Hold call") }

        // Bob asks for video: declined once, then accepted
        bob.signaling.requestVideoUpgrade(callId)
        ui.awaitText("Switch to video?")
        ui.clickText("Keep voice call")
        ui.await("bob's request declined") { serving { bob.signaling.videoUpgrade.value == null && "Switch to video?" !in ui.texts() } }
        assertEquals(CallMediaType.AUDIO_ONLY, aliceCall!!.mediaType)
        bob.signaling.requestVideoUpgrade(callId)
        ui.awaitText("Switch to video?")
        clickLabel("Switch to video") // the dialog's button, not the grid's button of the same description
        // Both sides must switch to audio and video before the camera controls are checked.
        ui.await("the call turns to video") { serving { aliceCall?.mediaType == CallMediaType.AUDIO_VIDEO && bob.call?.mediaType == CallMediaType.AUDIO_VIDEO } }
        ui.await("her camera on") { described("Turn camera off") }
        ui.clickText("Turn camera off")
        // Turning her camera off must reach Bob as remote video disabled.
        ui.await("her camera shows off") { serving { described("Turn camera on") && bob.call?.isRemoteVideoEnabled == false } }

        // Bob ends the call; both databases must record an end time before Alice's log is checked.
        bob.calls.endCall()
        ui.await("the call ends in both logs") { serving { bob.logged(callId)?.endedAt != null && runBlocking { app.chatRepository.databaseHolder.callDao().getCall(callId) }?.endedAt != null } }
        ui.await("her call screen closes") { !described("End call") }
        ui.clickText("Calls")
        // Alice's call log lists the call under a line starting with Bob's name.
        ui.await("the call in her call log") { ui.texts().any { it.startsWith(bobName()) } }
    }

    @Test
    fun aliceCallsFromTheCallsTabBobDeclinesThenHerCallFromCallInfoIsAnsweredAndEnded() {
        ui.clickText("Calls")
        ui.awaitText("Your voice and video calls will appear here.")
        ui.clickText("New Call")
        // The New Call list labels each contact's voice button with the contact's name.
        ui.clickText("Voice call ${bobName()}")
        ui.await("bob's phone rings") { serving { bob.call?.state == CallState.INCOMING_RINGING && "Ringing…" in ui.texts() } }
        val declined = bob.call!!.callId
        // Declining on Bob's side ends Alice's outgoing call. The status is checked in Bob's log
        // and in her Call Info below.
        bob.calls.endCall(CallStatus.DECLINED)
        ui.await("her call ends") { serving { aliceCall == null && !described("End call") } }

        ui.clickText(bobName())
        ui.awaitText("Call Info")
        // Her Call Info shows the call from her side: declined, voice, outgoing.
        ui.awaitText("Declined Voice Outgoing")
        assertEquals(CallStatus.DECLINED, bob.logged(declined)!!.status)

        // Starts a second call from Call Info, which Bob's phone accepts this time.
        ui.clickText("Voice call")
        ui.await("bob's phone rings again") { serving { bob.call?.state == CallState.INCOMING_RINGING } }
        bob.calls.acceptCall()
        ui.await("both connected") { serving { aliceCall?.state == CallState.CONNECTED && bob.call?.state == CallState.CONNECTED } }
        val answered = aliceCall!!.callId
        ui.clickText("End call")
        // Ending from her screen must record an answered outgoing call in her Call Info and an
        // answered call in Bob's log.
        ui.await("the answered call in call info") { serving { "Answered Voice Outgoing" in ui.texts() } }
        ui.await("bob's log") { bob.logged(answered)?.status == CallStatus.ANSWERED }
    }

    @Test
    fun aVoiceCallStartedFromTheChatRingsBob() {
        // The chat with Bob is opened from the New Contact list; its Call button must ring Bob.
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.clickText(bobName())
        ui.awaitText("Your message")
        ui.clickText("Call")
        ui.await("bob's phone rings") { serving { bob.call?.state == CallState.INCOMING_RINGING } }
        bob.calls.endCall(CallStatus.DECLINED)
        ui.await("her call ends") { serving { aliceCall == null && !described("End call") } }
    }

    /** Alice's log gets a call with Bob, with Carol and in the group Walk club, started that long ago; her Calls tab opens. */
    private fun logCalls(bobAgo: Long, carolAgo: Long, groupAgo: Long): ContactEntity {
        // Carol exists only in Alice's database, with a random user id and an empty public key.
        val carol = ContactEntity(pin = LocalServer.freshPin(), userId = UUID.randomUUID().toString(), publicKeyHex = "", displayName = "Carol")
        runBlocking {
            val holder = app.chatRepository.databaseHolder
            holder.contactDao().insertContact(carol)
            holder.groupDao().insertGroup(GroupEntity("group_walk", "Walk club"))
            // Bob's call is keyed by his pin, Carol's by her user id and the group's by its id.
            // isGroup is true only for the group.
            for ((peer, ago) in listOf(bob.pin to bobAgo, carol.userId to carolAgo, "group_walk" to groupAgo)) {
                // Each call is a five-second answered outgoing voice call that starts ago
                // milliseconds before now. For example, 60_000 starts a minute ago and ends 55
                // seconds ago.
                val started = System.currentTimeMillis() - ago
                holder.callDao().insertCall(CallEntity(callId = UUID.randomUUID().toString(), peerId = peer, direction = CallDirection.OUTGOING,
                    status = CallStatus.ANSWERED, mediaType = CallMediaType.AUDIO_ONLY, startedAt = started, connectedAt = started, endedAt = started + 5_000,
                    durationMs = 5_000, usedTurnRelay = false, safetyNumberVerified = false, isGroup = peer == "group_walk"))
            }
        }
        ui.clickText("Calls")
        ui.awaitText("Call Logs")
        return carol
    }

    private fun clearCallLog(choice: String) {
        ui.clickText("Menu")
        ui.clickText("Clear Call log")
        ui.clickText(choice)
        ui.clickText("Clear")
    }

    /**
     * Takes the first emission of the recent-calls flow, the log as stored at that moment, and
     * reduces it to a set of peer ids.
     */
    private fun loggedPeers() = runBlocking { app.chatRepository.databaseHolder.callDao().getRecentCalls().first() }.map { it.peerId }.toSet()

    @Test
    fun clearingTheCallLogForBobAndAGroupLeavesCarolsCalls() {
        val carol = logCalls(60_000L, 120_000L, 180_000L)
        clearCallLog("Selected contacts")
        ui.awaitText("Contacts on LetsTalkh")
        ui.clickText("Delete Selected")
        // Deleting with nothing chosen must only show a toast.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast())
        ui.clickText(bobName())
        ui.clickText("Walk club")
        // Bob and the group are both chosen, which the header counts as 2 selected.
        ui.awaitText("2 selected")
        ui.clickText("Delete Selected")
        ui.await("back at the call log with carol's calls only") { "Carol" in ui.texts() && "Walk club" !in ui.texts() && ui.texts().none { it.startsWith(bobName()) } }
        // Only Carol's user id is left in the stored log.
        assertEquals(setOf(carol.userId), loggedPeers())
    }

    @Test
    fun theCallLogIsClearedOfTheLastDaysCallsThenOfAll() {
        // Bob's call is one minute old, the group's one hour and Carol's two days, so only Carol's
        // falls outside the last 24 hours.
        val carol = logCalls(60_000L, 2 * 24 * 3_600_000L, 3_600_000L)
        clearCallLog("Last 24 hours")
        ui.await("only carol's older call left") { "Carol" in ui.texts() && "Walk club" !in ui.texts() && ui.texts().none { it.startsWith(bobName()) } }
        assertEquals(setOf(carol.userId), loggedPeers())
        clearCallLog("All calls")
        // All calls removes Carol's call too, both on screen and in storage.
        ui.await("the call log empty") { "Carol" !in ui.texts() && loggedPeers().isEmpty() }
    }

    @Test
    fun aliceJoinsBobsGroupCallThenHerGroupCallFromTheCallsTabShowsBobJoining() {
        val groupId = runBlocking {
            // Bob creates the group with Alice's pin as its only invitee, and Alice accepts using
            // the group id that createGroup returned.
            bob.groups.createGroup("Team", "", "", listOf(alicePin)).getOrThrow().also {
                assertTrue(app.chatRepository.groupRepository.get().respondToGroupRequest(it, true).isSuccess)
            }
        }
        bob.groupCalls.start(groupId, video = false)
        ui.await("her group call overlay") { serving { "Incoming group voice call" in ui.texts() } }
        ui.clickText("Join")
        // Alice's overlay counts two of at most eight participants, and Bob's session lists one
        // participant, connected.
        ui.await("both in the call") { serving { "2 / 8 participants · Encrypted" in ui.texts() && bob.groupCalls.session.value?.participants?.singleOrNull()?.status == "Connected" } }
        ui.clickText("Leave")
        // After she leaves, Bob's participant list must be empty before he leaves too.
        ui.await("her overlay closes") { serving { "Leave" !in ui.texts() && bob.groupCalls.session.value?.participants?.isEmpty() == true } }
        bob.groupCalls.leave()

        ui.clickText("Calls")
        // After the call, the group appears in her Calls tab with a voice button.
        ui.await("the group in her calls tab") { described("Voice call Team") }
        ui.clickText("Voice call Team")
        ui.awaitText("Waiting for members to join…")
        ui.await("bob's phone rings") { serving { bob.groupCalls.session.value?.incoming == true } }
        bob.groupCalls.accept()
        ui.await("bob joins her call") { serving { "2 / 8 participants · Encrypted" in ui.texts() && "Connected" in ui.texts() } }
        // The call Bob accepted must be for the group created above.
        assertEquals(groupId, bob.groupCalls.session.value!!.groupId)
    }

    @Test
    fun bobsUnansweredCallLeavesAMissedCallWhoseNotificationOpensHisCallInfo() {
        bob.calls.initiateCall(alicePin, "Alice")
        ui.await("alice's phone rings") { serving { aliceCall?.state == CallState.INCOMING_RINGING } }
        // Bob's call ends while Alice's phone is still ringing.
        bob.calls.endCall() // he gives up before she answers
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The missed-call notice is recognised by its notification category.
        ui.await("her missed-call notice") { serving { notifications.allNotifications.any { it.category == Notification.CATEGORY_MISSED_CALL } } }
        val missed = notifications.allNotifications.single { it.category == Notification.CATEGORY_MISSED_CALL }
        // Delivers the notification's content intent to the running activity as a new intent, as
        // tapping the notification would.
        controller.newIntent(shadowOf(missed.contentIntent).savedIntent)
        ui.awaitText("Call Info")
        ui.awaitText("Missed Voice Incoming")
        assertTrue(bobName() in ui.texts())
    }

    @Test
    fun aCallWhoseMicrophoneIsRefusedStartsNothingAndOffersTheAppSettings() {
        // The permissions granted in init are withdrawn for this test.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ui.clickText("Calls")
        ui.clickText("New Call")
        ui.clickText("Voice call ${bobName()}")
        val request = shadowOf(activity).lastRequestedPermission
        // A voice call asks only for the microphone.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ui.awaitText("Allow call access")
        assertNull(aliceCall)
        ui.clickText("Open app settings")
        // Drains every activity the screen started; the settings intent's data must name this
        // app's package.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(opened.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS && it.data?.schemeSpecificPart == app.packageName })
    }

    @Test
    fun aCallsEncryptedRecordingShowsInCallInfoAndIsSharedAsADecryptedCopy() {
        val callId = UUID.randomUUID().toString()
        val started = System.currentTimeMillis() - 120_000
        // The recorded bytes, compared with the shared copy at the end.
        val sound = ByteArray(256) { it.toByte() }
        runBlocking {
            app.chatRepository.databaseHolder.callDao().insertCall(CallEntity(callId = callId, peerId = bob.pin, direction = CallDirection.OUTGOING,
                status = CallStatus.ANSWERED, mediaType = CallMediaType.AUDIO_ONLY, startedAt = started, connectedAt = started, endedAt = started + 60_000,
                durationMs = 60_000, usedTurnRelay = false, safetyNumberVerified = false))
        }
        // The draft is named after the call's start time and the first eight characters of its id,
        // in the cache's recording_drafts folder, and the store then saves it encrypted.
        val draft = File(app.cacheDir, "recording_drafts/call_${started}_${callId.take(8)}.m4a").apply { parentFile!!.mkdirs(); writeBytes(sound) }
        EncryptedCallRecordingStore.save(app, draft, isVideo = false)

        ui.clickText("Calls")
        ui.await("bob in the call log") { ui.texts().any { it.startsWith(bobName()) } }
        ui.clickText(ui.texts().first { it.startsWith(bobName()) })
        ui.awaitText("Call Recordings (1)")
        ui.awaitText("Voice call recording")
        ui.clickText("Share")
        ui.awaitText("Share recording?")
        // The dialog's Share button, the last node with that label, confirms the share.
        clickLabel("Share")
        var chooser: Intent? = null
        // Each poll drains both the activity's and the application's started activities. A chooser
        // found on an earlier poll is kept, because drained intents do not come back.
        ui.await("the share chooser") { chooser = generateSequence { shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_CHOOSER } ?: chooser; chooser != null }
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/mp4", send.type)
        @Suppress("DEPRECATION")
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must read back the original bytes, a decrypted copy of the encrypted
        // recording.
        assertArrayEquals(sound, app.contentResolver.openInputStream(shared)!!.use { it.readBytes() })
    }

    @Test
    fun aliceTurnsHerCallWithBobIntoAConferenceWithCarolAndAllThreeConnect() {
        // Carol opens her own database, not the one the app has open; then the app's is the process's again
        val open = LetsTalkhDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        // Alice's open database is kept aside and the slot cleared so Carol's phone opens her own;
        // the slot gets Alice's database back once Carol is built.
        val alices = open.get(null).also { open.set(null, null) }
        val carol = Phone("carol").also { open.set(null, alices) }
        runBlocking {
            for ((pin, api) in listOf(alicePin to alice.api, bob.pin to bob.api)) {
                carol.api.sendContactRequest(SendContactRequestBody(carol.pin, pin, ""))
                // Alice and Bob each accept only the request whose sender pin is Carol's, leaving
                // any other received request alone.
                api.respondToContactRequest(api.getContactRequests(pin, "received").body()!!.requests.single { it.sender_pin == carol.pin }.id, RespondToRequestBody("accept", pin))
            }
            syncAcceptedContacts(alice.api, app.chatRepository.databaseHolder.contactDao(), alicePin)
            syncAcceptedContacts(bob.api, bob.holder.contactDao(), bob.pin)
            syncAcceptedContacts(carol.api, carol.holder.contactDao(), carol.pin)
        }
        // Carol is stored in the field only after open(), and from then on serving() and close()
        // include her.
        carol.open().also { this.carol = carol }
        ui.clickText("Calls")
        ui.clickText("New Call")
        ui.clickText("Voice call ${bobName()}")
        ui.await("bob's phone rings") { serving { bob.call?.state == CallState.INCOMING_RINGING } }
        bob.calls.acceptCall()
        // A safety code on Alice's screen marks the call as connected.
        ui.await("both connected") { serving { aliceCall?.state == CallState.CONNECTED && ui.texts().any { it.startsWith("Safety code") } } }

        ui.clickText("Group calls")
        val carolName = runBlocking { app.chatRepository.databaseHolder.contactDao().getContactByPin(carol.pin) }!!.let { it.displayName.ifBlank { it.pin } }
        ui.awaitText(carolName)
        ui.clickText(carolName)
        clickLabel("Start conference")
        ui.await("bob and carol are invited") { serving { bob.groupCalls.session.value?.incoming == true && carol.groupCalls.session.value?.incoming == true } }
        bob.groupCalls.accept()
        carol.groupCalls.accept()
        // A session counts as connected when it lists both other participants, each with status
        // Connected.
        fun connected(calls: GroupCallManager) = calls.session.value?.participants?.let { it.size == 2 && it.all { p -> p.status == "Connected" } } == true
        // All three managers, Alice's taken from the activity, must see two connected peers, and
        // her screen must count three of eight.
        ui.await("all three connected") { serving { "3 / 8 participants · Encrypted" in ui.texts() && listOf(activity.groupCallManager, bob.groupCalls, carol.groupCalls).all(::connected) } }
    }

    @Test
    fun aVoiceCallTurnsToVideoAtHerRequestAfterHerPhoneAsksForTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA) // never granted on this phone
        val callId = bob.calls.initiateCall(alicePin, "Alice").callId
        ui.await("alice's phone rings") { serving { aliceCall?.state == CallState.INCOMING_RINGING && described("Slide up to answer") } }
        answer()
        ui.await("both connected") { serving { aliceCall?.state == CallState.CONNECTED && ui.texts().any { it.startsWith("Safety code") } } }
        ui.clickText("Switch to video")
        // Her switch must first ask for the camera. The test grants what was asked and returns the
        // grant to the activity as the system would.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ui.await("bob is asked") { serving { bob.signaling.videoUpgrade.value?.incoming == true } }
        // Bob accepts the pending request by its id.
        bob.signaling.respondToVideoUpgrade(callId, bob.signaling.videoUpgrade.value!!.id, true)
        ui.await("the call turns to video with her camera on") { serving { aliceCall?.mediaType == CallMediaType.AUDIO_VIDEO && aliceCall?.isVideoOn == true && described("Turn camera off") } }
    }

    @Test
    fun herRecordingOfTheCallIsSavedAndShowsInCallInfo() {
        // Bob's app setting is turned on before he calls.
        bob.prefs.setAppSetting("global_call_record", "true")
        bob.calls.initiateCall(alicePin, "Alice")
        ui.await("alice's phone rings") { serving { aliceCall?.state == CallState.INCOMING_RINGING && described("Slide up to answer") } }
        answer()
        ui.await("both connected") { serving { aliceCall?.state == CallState.CONNECTED && described("Record call") } }
        ui.clickText("Record call")
        ui.await("recording") { described("Stop recording") }
        // Leaves the recording running for a while before it is stopped.
        ui.settle(3000)
        ui.clickText("Stop recording")
        // Stopping must report that an encrypted recording was saved.
        ui.await("her recording saved") { serving { ShadowToast.getTextOfLatestToast() == "Encrypted recording saved in Call Recordings" } }
        ui.clickText("End call")
        ui.clickText("Calls")
        ui.await("bob in the call log") { serving { ui.texts().any { it.startsWith(bobName()) } } }
        ui.clickText(ui.texts().first { it.startsWith(bobName()) })
        // Call Info for the call with Bob lists exactly one recording.
        ui.awaitText("Call Recordings (1)")
        ui.awaitText("Voice call recording")
    }
}
