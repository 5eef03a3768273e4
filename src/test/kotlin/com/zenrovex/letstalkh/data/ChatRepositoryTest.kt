/*
 * Runs end-to-end Robolectric tests of the chat stack against a local server, which the class's
 * init block starts. One account runs the real app objects (ChatRepository, GroupRepository, an
 * encrypted database, SecurePreferences), and a second account is driven by hand through its own
 * WebSocket and the crypto classes. setUp registers both accounts, publishes the second account's
 * pre-keys, makes the two contacts and wires the repositories, which reach each other through
 * lambdas. Each test sends frames or calls repository methods, then polls the database, a state
 * flow or the socket's queue until the expected state appears or a timeout fails it. Both accounts
 * share one SecurePreferences, so use() decides whose token the shared api sends.
 */
package com.zenrovex.letstalkh.data

import androidx.core.app.NotificationCompat
import android.app.NotificationManager
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.ui.ChatViewModel
import androidx.lifecycle.SavedStateHandle
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.awaitOnMainLooper
import com.zenrovex.letstalkh.call.CallHistoryRepository
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.ratchet.EncryptedPacket
import com.zenrovex.letstalkh.crypto.ratchet.RatchetState
import com.zenrovex.letstalkh.crypto.ratchet.SessionRepair
import com.zenrovex.letstalkh.crypto.ratchet.X3DHHeader
import com.zenrovex.letstalkh.crypto.ratchet.receive
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.network.OneTimePreKeyPayload
import com.zenrovex.letstalkh.data.network.PreKeyUploadRequest
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.data.network.SignedPreKeyPayload
import com.zenrovex.letstalkh.crypto.group.SenderKeyEnvelope
import com.zenrovex.letstalkh.data.network.CreateGroupRequestBody
import com.zenrovex.letstalkh.data.network.RespondToGroupRequestBody
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.status.StatusUpdateDto
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.data.repository.SenderKeyEnvelopeDto
import com.zenrovex.letstalkh.data.repository.IncomingRatchetPayload
import com.zenrovex.letstalkh.data.repository.IncomingWsMessage
import com.zenrovex.letstalkh.data.repository.OutgoingAcknowledgement
import com.zenrovex.letstalkh.data.repository.OutgoingRatchetPayload
import com.zenrovex.letstalkh.data.repository.OutgoingReadReceipt
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.di.DatabaseModule
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.media.LocalMessageTranslator
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.security.MessageReportPreview
import com.zenrovex.letstalkh.security.MessageReporting
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.SelfDestructManager
import com.zenrovex.letstalkh.service.MessageNotificationManager
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.zenrovex.letstalkh.data.status.StatusAttachment
import com.zenrovex.letstalkh.data.status.remoteStatusMediaUrl
import com.zenrovex.letstalkh.data.status.statusMediaSource
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Alice's phone is the app: her ChatRepository over its own database. Bob, whose app data cannot
 * share this process's database, is driven here through his own WebSocket and the app's crypto
 * classes (X3DH, the double ratchet), with his pre-keys in memory.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    /**
     * The Robolectric application context; preferences, the database, the notification shadows and
     * every file path in these tests come from it.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One preferences store serves both accounts. The interceptor below is built over it, so tests
     * switch the acting account by writing its token here with use() before they make api calls.
     */
    private val prefs = SecurePreferences(context)
    private val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
    /**
     * One libsodium binding is shared by the app classes under test and by the hand-run side of
     * the second account, so both sides use the same primitives.
     */
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private val x3dh = X3DHKeyAgreement(sodium)
    private val ratchet = DoubleRatchet(sodium)
    private val gson = Gson()
    /**
     * Handed to ChatRepository and CallHistoryRepository. SupervisorJob keeps one failing child
     * from cancelling its siblings, and tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These lateinit fields are assigned in setUp before each test and must not be read earlier.
     */
    private lateinit var holder: DatabaseHolder
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var chats: ChatRepository
    private lateinit var groups: GroupRepository

    /**
     * JUnit creates a fresh instance of the class for each test method, so this block runs before
     * every test.
     */
    init {
        LocalServer.start()
    }

    /**
     * Holds one test account in memory: an Ed25519 signing pair, the same key converted to X25519
     * for X3DH, one signed and one one-time pre-key, and the ratchet session. userId and token
     * stay unset until signUp fills them.
     */
    private inner class Account(val pin: String = LocalServer.freshPin()) {
        /**
         * A random address, so repeated runs against the same server never collide at sign-up.
         */
        val email = "${UUID.randomUUID()}@mail.example"
        val signing = sodium.cryptoSignKeypair()!!
        /**
         * Lower-case hex of the signing public key. It is sent at sign-up and carried in X3DH
         * headers, and the pre-key bundle check compares against it.
         */
        val publicHex: String = signing.publicKey.asHexString.lowercase()
        /**
         * Converts both halves of the signing pair to X25519, so the identity key can take part in
         * the Diffie-Hellman steps of X3DH.
         */
        val identity = DhKeyPair(x3dh.ed25519PkToX25519(signing.publicKey.asBytes), x3dh.ed25519SkToX25519(signing.secretKey.asBytes))
        val signedPreKey = DhKeyPair.fromSodiumKeyPair(sodium.cryptoBoxKeypair())
        val oneTimePreKey = DhKeyPair.fromSodiumKeyPair(sodium.cryptoBoxKeypair())
        lateinit var userId: String
        lateinit var token: String
        /**
         * Stays null until the first incoming packet sets up a responder state, or until a test
         * sets an initiator state directly. encryptRaw needs it to be non-null.
         */
        var session: RatchetState? = null

        /**
         * Every later api call, and anything else that reads the token from the shared
         * preferences, then acts as this account.
         */
        fun use() = prefs.setJwtToken(token)

        /** The text of a text message. */
        fun decrypt(packet: EncryptedPacket): String = gson.fromJson(decryptRaw(packet), TextMessagePayload::class.java).text

        /** Bob's side of the ratchet, as the app would run it, with his pre-keys in memory; the raw plaintext
         *  (controls such as SKDM are not text payloads). */
        fun decryptRaw(packet: EncryptedPacket): String = runBlocking {
            // receive is given the current session. The lambda builds a fresh responder state from
            // the packet's X3DH header when a new session is needed. The one-time pre-key goes
            // into X3DH only when the header names id 7, the id uploaded in setUp; otherwise null
            // is passed.
            val incoming = ratchet.receive(session, packet, publicHex) { header ->
                val root = x3dh.respond(identity, signedPreKey, oneTimePreKey.takeIf { header.usedOneTimePreKeyId == 7 },
                    x3dh.ed25519PkToX25519(sodium.toBinary(header.senderIdentityKeyHex)), sodium.toBinary(header.ephemeralPublicKeyHex))
                // Seeds the ratchet from the X3DH root key and the signed pre-key, the key the
                // initiator ratchets against.
                ratchet.initResponder(root, signedPreKey)
            }
            // The state is kept only when receive marks it to be saved; otherwise the session is
            // left as it was.
            if (incoming.save) session = incoming.state
            String(incoming.plaintext)
        }

        /**
         * Wraps the text the way the app's plain text messages are built: type TEXT, with every
         * optional field empty or zero.
         */
        fun encrypt(text: String): EncryptedPacket = encryptRaw(gson.toJson(TextMessagePayload(text, "TEXT", null, null, null, null, 0, null)))

        fun encryptRaw(plain: String): EncryptedPacket {
            // The !! throws when no session exists yet. This account can only send after it has
            // decrypted a first packet, or after a test has set an initiator state.
            val (next, packet) = ratchet.encrypt(session!!, plain.toByteArray())
            // Each call must start from the state the previous call returned, so the advanced
            // state replaces the old one.
            session = next
            return packet
        }
    }

    /**
     * The token is cleared first, so the sign-up request does not go out under the previous
     * account's token. The returned account has userId and token filled, and the prefs are left
     * with no token.
     */
    private fun signUp(account: Account = Account()) = account.apply {
        prefs.setJwtToken(null)
        val registered = LocalServer.signUp(api, email, pin, publicHex)
        userId = registered.user_id
        // Fails the test at once if the server registers the account without issuing a token.
        token = registered.token!!
    }

    /** A WebSocket of Bob's own, with his token on the upgrade request. */
    private inner class Socket(account: Account) : WebSocketListener() {
        /**
         * frames is filled on OkHttp's listener thread. seen holds frames already taken off the
         * queue but not yet asked for, so next can wait for one type without losing frames of
         * other types.
         */
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val seen = mutableListOf<JsonObject>()
        /**
         * Released by either onOpen or onFailure, whichever happens first.
         */
        private val opened = CountDownLatch(1)
        val ws: WebSocket = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${account.token}").build()) }
            .build()
            .newWebSocket(Request.Builder().url(BuildConfig.API_BASE_URL.replaceFirst("https", "wss") + "api/v1/ws").build(), this)

        override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
        /**
         * Every text frame is parsed as a JSON object; a frame that is not one throws on the
         * listener thread.
         */
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JsonParser.parseString(text).asJsonObject) }
        /**
         * Failure also releases the latch, so awaitOpen can succeed on a dead socket. That case
         * then shows up as a false send or a missing frame.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = opened.countDown()

        /**
         * Fails when neither open nor failure is reported within ten seconds. Returns the socket,
         * so it can be chained after construction.
         */
        fun awaitOpen() = apply { assertTrue(opened.await(10, TimeUnit.SECONDS)) }
        /**
         * OkHttp's send returns false when the socket is closing or closed, or when its outgoing
         * buffer is full; the assertion turns that into a test failure.
         */
        fun send(frame: Any) = assertTrue(ws.send(gson.toJson(frame)))

        /**
         * Returns the oldest unclaimed frame of the given type, converted to cls. Frames of other
         * types stay in seen for later calls. Each call has its own 15-second deadline.
         */
        fun <T> next(type: String, cls: Class<T>): T {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
            while (true) {
                // seen is searched before polling, so a frame buffered by an earlier call that
                // waited for another type is still found, in arrival order.
                seen.firstOrNull { it.get("type")?.asString == type }?.let {
                    seen.remove(it)
                    return gson.fromJson(it, cls)
                }
                // Polls only for the time left. Once the deadline has passed, the wait is zero or
                // negative, poll returns null at once, and error fails the test naming the awaited
                // type.
                seen += frames.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: error("no $type frame")
            }
        }
    }

    /**
     * Setup order matters. Both accounts register, then the second uploads its pre-keys and sends
     * the contact request under its own token. The first account then saves its identity, opens
     * its database, accepts the request, syncs contacts, uploads its own bundle, and only then are
     * the repositories built.
     */
    @Before
    fun setUp() = runBlocking {
        // Both sign-ups happen with no token set; signUp clears it for each.
        alice = signUp()
        bob = signUp()
        // bob publishes his pre-keys (signed with his identity) and asks alice to connect; she accepts
        bob.use()
        // The upload below is made as the second account. Its signed pre-key is signed as 32 raw
        // public-key bytes with the Ed25519 secret key, and a detached Ed25519 signature is 64
        // bytes.
        val spkSignature = ByteArray(64)
        assertTrue(sodium.cryptoSignDetached(spkSignature, bob.signedPreKey.publicKey, 32, bob.signing.secretKey.asBytes))
        // The signed pre-key gets id 1 and the one-time pre-key gets id 7. decryptRaw relies on id
        // 7 to decide whether the one-time key joins X3DH.
        assertTrue(api.uploadPreKeys(PreKeyUploadRequest(bob.userId, bob.publicHex,
            SignedPreKeyPayload(1, sodium.toHexStr(bob.signedPreKey.publicKey), sodium.toHexStr(spkSignature)),
            listOf(OneTimePreKeyPayload(7, sodium.toHexStr(bob.oneTimePreKey.publicKey))), true)).isSuccessful)
        // The response is not checked here; single() further down fails if the request never
        // arrived.
        api.sendContactRequest(SendContactRequestBody(bob.pin, alice.pin, ""))

        // alice's phone: her identity, account and database, her pre-keys uploaded, bob among her contacts
        alice.use()
        // The saved identity, user id and PIN make the app's classes act as this account's phone.
        prefs.saveIdentityPublicKeyHex(alice.publicHex)
        prefs.saveIdentityPrivateKeyHex(alice.signing.secretKey.asHexString)
        prefs.saveUserId(alice.userId)
        prefs.saveLetsTalkhPin(alice.pin)
        holder = DatabaseModule.provideDatabaseHolder(context)
        // Opens the encrypted database with a fixed 32-byte key. Every DAO call below and in the
        // tests needs this to have run.
        holder.initialize(ByteArray(32) { 9 })
        // single() asserts that exactly one received request is pending.
        val request = api.getContactRequests(alice.pin, "received").body()!!.requests.single()
        api.respondToContactRequest(request.id, RespondToRequestBody("accept", alice.pin))
        // Copies the accepted contact into the local contact table, so the second account's PIN
        // resolves to a contact in the repositories.
        syncAcceptedContacts(api, holder.contactDao(), alice.pin)
        // The keystore master key is created if it is missing, before the generator uses it.
        val generator = PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)
        val uploader = PreKeyUploader(api, generator, holder, sodium)
        // The bundle must be on the server before any test where the second account fetches it to
        // start a session.
        assertTrue(uploader.uploadInitialBundle(alice.userId, alice.publicHex, alice.signing.secretKey.asBytes))
        val senderKeys = SenderKeyDistribution(sodium)
        val rotation = GroupKeyRotationManager(sodium, holder, senderKeys)
        val mediaClient = NetworkModule.provideMediaOkHttpClient(AuthInterceptor(prefs))
        val mediaApi = NetworkModule.provideMediaLetsTalkhApi(NetworkModule.provideMediaRetrofit(mediaClient))
        // groups is still unassigned at this point, so it is passed as a lambda that reads the
        // field only when called. The status lambda throws, so any path that asks for it fails the
        // test loudly.
        chats = ChatRepository(
            context, holder, ratchet, api, { groups }, CallHistoryRepository(context, holder, scope), mediaApi, mediaClient,
            x3dh, generator, prefs, sodium, MessageNotificationManager(context, prefs), SenderKeyProtocol(sodium), senderKeys,
            rotation, TalkAndFlipEngine(context, prefs, client), LocalMessageTranslator(),
            IdentityRepairCoordinator(api, uploader, prefs, IdentityProofClient(api, sodium)), scope, { error("no statuses here") },
        )
        // Takes the chat repository through a lambda as well, which closes the mutual reference
        // between the two repositories.
        groups = GroupRepository(api, holder.groupDao(), holder.groupSettingsDao(), prefs, rotation, { chats }, holder)
    }

    @After
    fun tearDown() {
        // Disconnects and cancels the scope before destroying the database, so no work started by
        // the repositories is still using it.
        chats.disconnect()
        scope.cancel()
        holder.destroy()
        // Leaves no token behind for the next test's setup.
        prefs.setJwtToken(null)
    }

    /**
     * Polls every 50 ms for a message with this content and status, and returns the first match.
     * Fails with a timeout after 15 seconds. If two messages share the same content, whichever the
     * DAO lists first wins.
     */
    private suspend fun awaitStatus(content: String, status: String): MessageEntity = withTimeout(15_000) {
        while (true) {
            holder.messageDao().getAllMessages().firstOrNull { it.content == content && it.status == status }?.let { return@withTimeout it }
            delay(50)
        }
        @Suppress("UNREACHABLE_CODE") error("")
    }

    /**
     * Follows a text from the chat screen's view model through to the second account, which
     * decrypts it, checks its report proof, and then acknowledges and reads it.
     */
    @Test
    fun aTextReachesBobWhoDecryptsItAndAliceSeesDeliveredThenRead() = runBlocking<Unit> {
        // The socket is open before the send, so the frame arrives live rather than from the
        // server's queue.
        val toBob = Socket(bob).awaitOpen()
        // from the chat screen's view model, as the app builds it for bob's chat
        val chat = ChatViewModel(chats, holder.contactDao(), ProfileRepository(context, api, prefs, holder), groups,
            TalkAndFlipEngine(context, prefs, client), prefs, SavedStateHandle(mapOf("peerId" to bob.pin)))
        // The call returns before the send completes, so the test waits on the socket frame rather
        // than on this call.
        chat.sendTextMessage("hi bob")

        // The frame is kept as a raw JsonObject, so its reportReceipt field can be read next to
        // the typed view parsed from it.
        val frame = toBob.next("MESSAGE", JsonObject::class.java)
        val incoming = gson.fromJson(frame, IncomingRatchetPayload::class.java)
        assertEquals(alice.userId, incoming.senderId)
        val text = gson.fromJson(bob.decryptRaw(incoming.packet!!), TextMessagePayload::class.java) // X3DH with bob's bundle, then the ratchet
        assertEquals("hi bob", text.text)
        // the server's receipt of alice's commitment opens with the opening inside the payload
        assertNotNull(MessageReporting.receive(frame.get("reportReceipt")?.asString, text.reportOpening, incoming.messageId, incoming.messageId!!, 0L,
            text.expiresAtTimestamp, text.text, alice.userId, bob.userId, null))
        val sent = holder.messageDao().getMessageById(incoming.messageId!!)!!
        // Pairs are compared so one assertion reports both the peer and the direction.
        assertEquals(bob.pin to true, sent.peerId to sent.isSentByMe)

        // An ACK moves Alice's copy to DELIVERED. The READ_RECEIPT is sent only after that state
        // has been seen, so both transitions are observed in order.
        toBob.send(OutgoingAcknowledgement("ACK", incoming.messageId))
        awaitStatus("hi bob", "DELIVERED")
        toBob.send(OutgoingReadReceipt("READ_RECEIPT", alice.userId, listOf(incoming.messageId!!)))
        awaitStatus("hi bob", "READ")
        toBob.ws.close(1000, null)
    }

    /**
     * The second account starts the session itself, from Alice's published bundle. The test then
     * checks her reply, the read receipt, the ghost notification text and a verified report.
     */
    @Test
    fun bobsAnswerAndBobsOwnFirstMessageAreDecryptedIntoAlicesThread() = runBlocking<Unit> {
        val toBob = Socket(bob).awaitOpen()
        // The repository's socket must be up to receive the first message live.
        chats.connect()
        // bob starts a session himself: X3DH with alice's published bundle, answered by her signed pre-key
        val bundle = api.fetchPreKeyBundle(alice.userId).body()!!
        // Checks the fetched bundle against the expected user id and identity hex. Signatures are
        // verified with libsodium's detached verify through the lambda. It returns the verified
        // keys used next.
        val verified = PreKeyTrust.verify(bundle, alice.userId, alice.publicHex) { s, m, k -> sodium.cryptoSignVerifyDetached(s, m, m.size, k) }
        // The one-time pre-key id from the bundle is passed through, so it ends up in the header
        // and the responder knows which one-time key to use.
        val agreed = x3dh.initiate(bob.identity, x3dh.ed25519PkToX25519(verified.identity), verified.signedPreKey,
            verified.oneTimePreKey, bundle.one_time_prekey?.key_id)
        // Setting pendingX3dhHeader makes the first packet carry the X3DH header that Alice's side
        // needs to answer the session.
        bob.session = ratchet.initInitiator(agreed.rootKey, verified.signedPreKey)
            .copy(pendingX3dhHeader = X3DHHeader(bob.publicHex, sodium.toHexStr(agreed.ephemeralPublicKey), agreed.usedOneTimePreKeyId))
        // The same random id serves as the message id on the frame and as both ids given to
        // MessageReporting.create, so the report made later can refer to it.
        val first = UUID.randomUUID().toString()
        val commitment = MessageReporting.create(first, first, 0L, null, "hello alice")!! // so alice can report it with proof
        // The opening travels inside the encrypted payload, and the commitment travels beside it
        // on the frame.
        toBob.send(OutgoingRatchetPayload(alice.userId, first, bob.encryptRaw(gson.toJson(TextMessagePayload("hello alice", "TEXT", null, null, null,
            null, 0, commitment.opening))), System.currentTimeMillis(), null, commitment.commitment))
        val stored = awaitStatus("hello alice", "DELIVERED")
        // The stored copy is keyed by the sender's PIN and marked as not sent by this device.
        assertEquals(bob.pin to false, stored.peerId to stored.isSentByMe)
        while (toBob.next("STATUS", IncomingWsMessage::class.java).status != "DELIVERED") Unit // SENT (QUEUED while alice connects), then DELIVERED

        // alice answers in the same session and bob reads it; marking the thread read tells bob
        chats.sendMessage(peerId = bob.pin, text = "hi again").join()
        // The reply comes within the session the second account opened, so decrypt needs no new
        // X3DH step.
        val answer = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        assertEquals("hi again", bob.decrypt(answer.packet!!))
        chats.markThreadRead(bob.pin)
        // Only the first message id is listed, because the ghost message is sent after the thread
        // is marked read.
        assertEquals(listOf(first), toBob.next("READ_RECEIPT", IncomingWsMessage::class.java).messageIds)
        // a ghost message's notification says what it is, not its text
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(),
            bob.encryptRaw(gson.toJson(TextMessagePayload("for your eyes", "GHOST_TEXT", null, null, null, null, 0, null))), System.currentTimeMillis()))
        // Returns the text of the last MessagingStyle message in the single posted notification.
        // It is null when there is no notification or more than one.
        fun shown() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.messages?.last()?.text?.toString() }
        awaitStatus("for your eyes", "DELIVERED")
        // Waits until the notification has moved past the earlier "hello alice" text to the ghost
        // message's entry.
        withTimeout(5_000) { while (shown() == null || shown() == "hello alice") delay(50) }
        assertEquals("Ghost message", shown())
        // alice reports bob's message with its delivery proof, which the server checks
        val attempt = UUID.randomUUID().toString()
        // The attempt id is what verifiedReportSubmitted looks up to confirm that the server
        // accepted the report.
        chats.reportVerifiedMessage(bob.pin, "spam", MessageReportPreview(first, "hello alice", 0L, null), attempt)
        assertTrue(chats.verifiedReportSubmitted(attempt))
        toBob.ws.close(1000, null)
    }

    /**
     * A message sent while the second account is offline waits as QUEUED and arrives when that
     * account connects. A fade session also caps a longer disappearing timer.
     */
    @Test
    fun aMessageSentWhileBobIsOfflineArrivesWhenHeConnects() = runBlocking<Unit> {
        chats.connect()
        chats.sendMessage(peerId = bob.pin, text = "are you there").join()
        // No socket exists yet for the recipient, so the message stays QUEUED.
        awaitStatus("are you there", "QUEUED")

        // Connecting later is enough; the server pushes the queued frame as the first MESSAGE.
        val toBob = Socket(bob).awaitOpen()
        val frame = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        assertEquals("are you there", bob.decrypt(frame.packet!!))
        toBob.send(OutgoingAcknowledgement("ACK", frame.messageId))
        awaitStatus("are you there", "DELIVERED")
        // a fade session that ends in a minute takes a 15-minute fade message with it
        val end = System.currentTimeMillis() + 60_000
        // Sets a fade policy for this peer that ends at end. The other arguments are passed as
        // they stand.
        prefs.setFadePolicy(bob.pin, 0.25f, end, System.currentTimeMillis(), "session")
        chats.sendMessage(peerId = bob.pin, text = "fading", disappearTimerMs = 15 * 60_000L).join()
        // The message asks for a 15-minute timer, now + 900,000 ms, but the session ends at now +
        // 60,000 ms. The stored expiry is that earlier end.
        assertEquals(end, holder.messageDao().getAllMessages().single { it.content == "fading" }.expiresAtTimestamp)
        toBob.ws.close(1000, null)
    }

    /**
     * Covers group create, add, remove and update through GroupRepository, checking both the local
     * rows and the server's member list.
     */
    @Test
    fun aGroupIsCreatedAndAMemberAddedAndRemovedThroughGroupRepository() = runBlocking<Unit> {
        // signUp leaves no token in the preferences, so the next line restores Alice's before the
        // group calls.
        val carol = signUp()
        alice.use()
        val groupId = groups.createGroup("Team", "", "", listOf(bob.pin)).getOrThrow()
        assertTrue(groups.addMembers(groupId, listOf(carol.pin)).isSuccess)
        suspend fun members() = holder.groupDao().getMembers(groupId).associate { it.memberPin to it.status }
        // The creator is listed among the members next to the invited and the added members.
        assertEquals(setOf(alice.pin, bob.pin, carol.pin), members().keys)
        assertTrue(groups.removeMember(groupId, carol.pin).isSuccess)
        // Refreshes the local rows from the server, where the removed member is kept with status
        // "removed" rather than deleted.
        groups.fetchGroupInfo(groupId).getOrThrow()
        assertEquals("removed", members()[carol.pin])
        val onServer = api.getGroupInfo(groupId).body()!!.members.associate { it.member_pin to it.status }
        assertEquals("removed", onServer[carol.pin])

        // the group editor takes a name of 100 and a description of 1,000 characters, and a photo as an absolute backend URL
        val upload = api.uploadMedia(okhttp3.MultipartBody.Part.createFormData("file", "g.jpg", okhttp3.RequestBody.create(null, byteArrayOf(1))),
            okhttp3.RequestBody.create(null, alice.userId)).body()!!
        // Trims the base URL's trailing slash before appending the path the upload returned.
        val photo = BuildConfig.API_BASE_URL.trimEnd('/') + upload.url
        assertTrue(groups.updateGroup(groupId, "T".repeat(100), "d".repeat(1000), photo).isSuccess)
        // The stored photo URL comes back unchanged after a fresh fetch.
        assertEquals(photo, groups.fetchGroupInfo(groupId).getOrThrow().profilePicUrl)
    }

    /**
     * The first group message makes Alice send her sender key pairwise, as an SKDM in the ratchet
     * session, and then the group message under that key. The second account decrypts both by hand
     * and reads it per member.
     */
    @Test
    fun aGroupMessageGoesOutUnderAliceSenderKeyWhichBobGetsPairwiseFirst() = runBlocking<Unit> {
        // Created straight through the api under Alice's token, which setUp left in place.
        val groupId = api.createGroup(CreateGroupRequestBody("Climbing", "", alice.pin, listOf(bob.pin))).body()!!.group_id
        bob.use()
        // The invitee accepts under its own token; the token is then switched back.
        assertTrue(api.respondToGroupRequest(groupId, RespondToGroupRequestBody("accept", bob.pin)).isSuccessful)
        alice.use()
        // The local group and member rows must exist before sendGroupMessage can address the
        // members.
        groups.fetchGroupInfo(groupId).getOrThrow()
        val toBob = Socket(bob).awaitOpen()
        chats.connect()
        chats.sendGroupMessage(groupId, "hello group").join()

        // alice's new sender key reaches bob through their ratchet session, then the group message under it
        val skdmFrame = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        // The SKDM:: prefix marks the sender-key control, and what follows is the serialized
        // distribution message.
        val skdm = SenderKeyDistribution(sodium).deserialize(bob.decryptRaw(skdmFrame.packet!!).removePrefix("SKDM::"))
        assertEquals(groupId to alice.userId, skdm.groupId to skdm.senderId)
        val group = toBob.next("GROUP_MESSAGE", IncomingWsMessage::class.java)
        assertEquals(groupId to alice.userId, group.from to group.senderId)
        // The GROUP_MESSAGE:: prefix comes before the JSON envelope.
        val dto = gson.fromJson(group.payload!!.removePrefix("GROUP_MESSAGE::"), SenderKeyEnvelopeDto::class.java)
        val protocol = SenderKeyProtocol(sodium)
        var chain = sodium.toBinary(skdm.chainKeyHex)
        // Steps the chain forward from the SKDM's index to the envelope's index. For example, SKDM
        // index 0 and envelope index 2 take two derivations; equal indexes take none, since repeat
        // with zero or a negative count does nothing.
        repeat(dto.chainIndex - skdm.chainIndex) { chain = protocol.deriveNextChainKey(chain) }
        // The message key comes from the advanced chain key, and the envelope's signature is
        // checked against the signing key from the SKDM.
        val plain = protocol.decrypt(SenderKeyEnvelope(sodium.toBinary(dto.ciphertextHex), dto.chainIndex, sodium.toBinary(dto.signatureHex)),
            protocol.deriveMessageKey(chain), sodium.toBinary(skdm.signingPublicKeyHex))
        assertEquals("hello group", gson.fromJson(String(plain), TextMessagePayload::class.java).text)

        toBob.send(OutgoingAcknowledgement("ACK", group.messageId))
        // The group message is stored under the group id as its peer.
        assertEquals(groupId, awaitStatus("hello group", "DELIVERED").peerId)
        toBob.send(OutgoingReadReceipt("READ_RECEIPT", alice.userId, listOf(group.messageId!!))) // read per member
        awaitStatus("hello group", "READ")
        // The read receipt is recorded on the recipient's own per-member receipt row.
        assertTrue(holder.getDatabase().groupMessageReceiptDao().get(group.messageId!!).single { it.memberId == bob.userId }.readAt != null)
        toBob.ws.close(1000, null)
    }

    /**
     * The chat screen opened with a groupId sends texts and attachments as group messages under
     * the sender key.
     */
    @Test
    fun aGroupsTextAndAttachmentFromTheChatScreenGoUnderAliceSenderKey() = runBlocking<Unit> {
        val groupId = api.createGroup(CreateGroupRequestBody("Climbing", "", alice.pin, listOf(bob.pin))).body()!!.group_id
        bob.use()
        assertTrue(api.respondToGroupRequest(groupId, RespondToGroupRequestBody("accept", bob.pin)).isSuccessful)
        alice.use()
        groups.fetchGroupInfo(groupId).getOrThrow()
        val toBob = Socket(bob).awaitOpen()
        // the group chat screen is the chat screen with a groupId: its texts and attachments reach ChatRepository under the group id
        val chat = ChatViewModel(chats, holder.contactDao(), ProfileRepository(context, api, prefs, holder), groups,
            TalkAndFlipEngine(context, prefs, client), prefs, SavedStateHandle(mapOf("groupId" to groupId)))
        chat.sendTextMessage("hello from the group screen")
        // The first MESSAGE frame is the SKDM that Alice sends before her first group message.
        val skdm = SenderKeyDistribution(sodium).deserialize(bob.decryptRaw(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java),
            IncomingRatchetPayload::class.java).packet!!).removePrefix("SKDM::"))
        val protocol = SenderKeyProtocol(sodium)
        // Decrypts one group frame by walking the chain from the SKDM's index each time, so it
        // works for any later chain index.
        fun open(frame: IncomingWsMessage): String {
            val dto = gson.fromJson(frame.payload!!.removePrefix("GROUP_MESSAGE::"), SenderKeyEnvelopeDto::class.java)
            var chain = sodium.toBinary(skdm.chainKeyHex)
            repeat(dto.chainIndex - skdm.chainIndex) { chain = protocol.deriveNextChainKey(chain) }
            return String(protocol.decrypt(SenderKeyEnvelope(sodium.toBinary(dto.ciphertextHex), dto.chainIndex, sodium.toBinary(dto.signatureHex)),
                protocol.deriveMessageKey(chain), sodium.toBinary(skdm.signingPublicKeyHex)))
        }
        assertEquals("hello from the group screen", gson.fromJson(open(toBob.next("GROUP_MESSAGE", IncomingWsMessage::class.java)), TextMessagePayload::class.java).text)
        // No ACK is sent, so SENT is the final state awaited.
        awaitStatus("hello from the group screen", "SENT")

        val file = File(context.filesDir, "topo.txt").apply { writeText("the route topo") }
        chat.sendAttachments("the topo", listOf(PendingMediaAttachment(Uri.fromFile(file), "topo.txt", "text/plain", file.length(), "file")))
        val frame = toBob.next("GROUP_MESSAGE", IncomingWsMessage::class.java)
        // The "letstalkh-media-v1:" prefix marks a media payload and is stripped before parsing.
        val media = gson.fromJson(open(frame).removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
        // read per member, like the group's texts
        assertEquals("the topo" to 1, media.caption to media.groupReceiptVersion)
        // Media messages store their payload JSON as content, so the stored content is read back
        // and used to find the message.
        awaitStatus(holder.messageDao().getMessageById(frame.messageId!!)!!.content, "SENT")
        toBob.ws.close(1000, null)
    }

    /**
     * Media from the second account arrives as MEDIA or GHOST_MEDIA. A view-once item opens once
     * and reports the opening, only a caption edit changes a media caption, and transcription
     * refuses without throwing.
     */
    @Test
    fun bobsAttachmentsArriveAsMediaHisViewOnceOpensOnceAndHisCaptionEditChangesOnlyTheCaption() = runBlocking<Unit> {
        val toBob = Socket(bob).awaitOpen()
        chats.connect()
        // The second account can only encrypt after it has decrypted a first packet, so Alice
        // sends one first.
        chats.sendMessage(peerId = bob.pin, text = "send me the photo").join()
        bob.decrypt(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java).packet!!)
        // The upload must be made under the uploader's own token. The token is switched back right
        // after.
        bob.use()
        val photo = "a photo of the crag".toByteArray()
        // Returns the sealed bytes and the key, IV and SHA-256 in hex that a recipient needs to
        // decrypt and check them.
        val sealed = MediaSecurityPipeline(context).encryptMedia(photo)
        val uploaded = api.uploadMedia(MultipartBody.Part.createFormData("file", "crag.bin", sealed.encryptedBytes.toRequestBody()), bob.userId.toRequestBody()).body()!!
        alice.use()
        val metadata = MediaAttachmentMetadata(uploaded.url, "crag.jpg", "image/jpeg", photo.size.toLong(), "gallery", sealed.keyHex, sealed.ivHex, sealed.sha256Hex)
        // Sends a raw payload under a fresh message id and returns that id, so the test can find
        // the stored row.
        fun send(plain: String) = UUID.randomUUID().toString().also { toBob.send(OutgoingRatchetPayload(alice.userId, it, bob.encryptRaw(plain), System.currentTimeMillis())) }
        // Polls every 50 ms until the row exists, for up to ten seconds, then returns it.
        suspend fun stored(id: String) = withTimeout(10_000) { while (holder.messageDao().getMessageById(id) == null) delay(50); holder.messageDao().getMessageById(id)!! }

        // a view-once photo is a ghost message: alice opens it once, and bob learns it was opened
        val ghost = send("letstalkh-media-v1:" + gson.toJson(MediaMessagePayload(attachments = listOf(metadata), viewOnce = true)))
        assertEquals("GHOST_MEDIA", stored(ghost).type)
        // Returns the decrypted media once. The second call returns null, and the opening goes
        // back as a GHOST_OPENED control carrying the message id.
        val opened = chats.openGhostMessage(ghost)!!
        assertArrayEquals(photo, File(opened.mediaUris.single().path!!).readBytes())
        assertNull(chats.openGhostMessage(ghost))
        assertEquals("GHOST_OPENED::$ghost", bob.decryptRaw(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java).packet!!))

        // a photo with a caption is media: an edit that is no caption edit leaves it, a caption edit changes its caption only
        val shared = send("letstalkh-media-v1:" + gson.toJson(MediaMessagePayload(caption = "first", attachments = listOf(metadata))))
        assertEquals("MEDIA", stored(shared).type)
        val now = System.currentTimeMillis()
        // The first edit has no caption flag or captions, and the second sets both. Since editedAt
        // is awaited next, this relies on the first edit not being applied to a media message.
        send("EDIT::" + gson.toJson(MessageEditPayload(shared, "not a photo any more", now)))
        send("EDIT::" + gson.toJson(MessageEditPayload(shared, "second", now + 1, true, listOf(AttachmentCaption(0, "second")))))
        withTimeout(10_000) { while (holder.messageDao().getMessageById(shared)?.editedAt == null) delay(50) }
        val edited = gson.fromJson(holder.messageDao().getMessageById(shared)!!.content.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
        // After the caption edit, the caption at index 0 changed and the attachment URL did not.
        assertEquals("second" to metadata.url, edited.captionAt(0) to edited.attachments.single().url)

        // a voice note alice may not transcribe (no Elite) says so on the message instead of throwing
        val voice = send("letstalkh-media-v1:" + gson.toJson(MediaMessagePayload(attachments = listOf(metadata.copy(fileName = "note.m4a", mimeType = "audio/mp4", kind = "audio")))))
        stored(voice)
        chats.transcribeVoiceMessage(voice)
        // The refusal is reported as the message's entry in translationProgress, keyed by its id.
        assertEquals("Voice to text is part of LetsTalkh Elite.", chats.translationProgress.value[voice])
        toBob.ws.close(1000, null)
    }

    /**
     * A stopped live location refuses further updates. A share stopped after its end time keeps
     * its stored content as shared.
     */
    @Test
    fun aStoppedOrEndedLiveLocationStaysAsItEnded() = runBlocking<Unit> {
        val toBob = Socket(bob).awaitOpen()
        chats.connect()
        // Decrypts the next MESSAGE frame to its raw plaintext, controls included.
        fun next(): String = bob.decryptRaw(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java).packet!!)
        val now = System.currentTimeMillis()
        // The share starts now and runs for 15 minutes.
        val live = SharedLocation(52.52, 13.405, "Alexanderplatz", now, now + 15 * 60_000L)
        // Returns the local message id later used for updates and the stop.
        val id = chats.shareLocation(bob.pin, live)!!
        assertEquals(live, SharedLocation.decode(gson.fromJson(next(), TextMessagePayload::class.java).text))
        // Accepted updates go out as LOCATION_UPDATE:: controls, not as new messages.
        assertTrue(chats.updateSharedLocation(id, live.copy(latitude = 52.53, updatedAt = now + 1)))
        assertTrue(next().startsWith("LOCATION_UPDATE::"))
        chats.stopLocationSharing(id)
        // Stopping sends one more update whose location is marked stopped.
        assertTrue(gson.fromJson(next().removePrefix("LOCATION_UPDATE::"), LocationUpdate::class.java).location.stopped)
        // an update after the stop is refused (LiveLocationService ends its session) and cannot revive the share
        assertFalse(chats.updateSharedLocation(id, live.copy(latitude = 52.54, updatedAt = now + 2)))
        // The stored content stays stopped after the refused update.
        assertTrue(SharedLocation.decode(holder.messageDao().getMessageById(id)!!.content)!!.stopped)

        // a share that ran to its end, which the service then stops, still reads as the location it was
        val short = SharedLocation(52.52, 13.405, "", System.currentTimeMillis(), System.currentTimeMillis() + 1_000)
        val ended = chats.shareLocation(bob.pin, short)!!
        next()
        // Waits 1.2 s, past the share's one-second end, before the stop.
        delay(1_200)
        chats.stopLocationSharing(ended)
        // The stored content still decodes equal to the shared location, so the stop after expiry
        // did not rewrite it.
        assertEquals(short, SharedLocation.decode(holder.messageDao().getMessageById(ended)!!.content))
        toBob.ws.close(1000, null)
    }

    /**
     * Blocking covers a contact's PIN and user id together. With auto-translate off, preparing a
     * chat leaves a stored translation off the message.
     */
    @Test
    fun blockingCoversBothIdsAndAutoTranslateOffLeavesMessagesUntranslated() = runBlocking<Unit> {
        // blocked from a chat opened by PIN, the contact is blocked by user id as well (calls, typing and the blocked list read either)
        chats.blockChat(bob.pin, true)
        // Blocking by PIN also blocks the user id.
        assertTrue(prefs.isBlocked(bob.pin) && prefs.isBlocked(bob.userId))
        // Unblocking by user id clears both entries.
        chats.blockChat(bob.userId, false)
        assertFalse(prefs.isBlocked(bob.pin) || prefs.isBlocked(bob.userId))

        val id = UUID.randomUUID().toString()
        // An incoming, already read text message from the peer, inserted directly.
        holder.messageDao().insertMessage(MessageEntity(id, bob.pin, "hola", System.currentTimeMillis(), false, "READ", "TEXT"))
        holder.messageDao().storeTranslation(id, "hola", "hello")
        chats.prepareChatTranslation(bob.pin) // auto-translate is off by default
        // The test expects no translated text on the row after preparation, even though a
        // translation was stored for this content, and no progress entries.
        assertNull(holder.messageDao().getMessageById(id)!!.translatedContent)
        assertTrue(chats.translationProgress.value.isEmpty())
    }

    /**
     * Presence and typing travel both ways, and a reaction arrives as a control that marks an
     * existing message.
     */
    @Test
    fun presenceTypingAndReactionsReachTheOtherSide() = runBlocking<Unit> {
        chats.connect()
        // Sent before the recipient connects; it is delivered once that socket opens.
        chats.sendMessage(peerId = bob.pin, text = "react to this").join()
        val toBob = Socket(bob).awaitOpen()
        val first = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        assertEquals("react to this", bob.decrypt(first.packet!!))
        // Presence is keyed by PIN and turns online once the recipient's socket is up.
        withTimeout(10_000) { while (chats.presenceByPeerId.value[bob.pin]?.online != true) delay(50) }

        toBob.send(mapOf("type" to "TYPING", "to" to alice.userId, "typing" to true))
        // Typing actors are matched by user id.
        withTimeout(10_000) { while (chats.typingActors.value.none { it.userId == bob.userId }) delay(50) }
        assertTrue(chats.sendTyping(bob.pin, isGroup = false, active = true))
        // Alice's typing frame reaches the socket with her user id as senderId.
        assertEquals(alice.userId, toBob.next("TYPING", JsonObject::class.java).get("senderId").asString)

        // bob's reaction is a control in the ratchet session: it marks alice's message, it is no message of its own
        val reaction = MessageReactionPayload(first.messageId!!, "👍", System.currentTimeMillis())
        // The reaction is encrypted in the ratchet session with a REACTION:: prefix and stamped
        // with its changedAt time.
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(), bob.encryptRaw("REACTION::" + gson.toJson(reaction)), reaction.changedAt))
        withTimeout(10_000) { while (holder.messageDao().getMessageById(first.messageId!!)?.peerReaction != "👍") delay(50) }
        // Only Alice's own message exists, so the reaction created no row of its own.
        assertEquals(1, holder.messageDao().getAllMessages().size)
        toBob.ws.close(1000, null)
    }

    /**
     * Outbox controls leave once delivered, and scheduled messages go out when due. Identity
     * sharing needs a set name, and a peer's share shows on the local contact identity.
     */
    @Test
    fun outboxControlsAndScheduledMessagesGoOutWhenDue() = runBlocking<Unit> {
        val toBob = Socket(bob).awaitOpen()
        chats.connect()
        val statusId = UUID.randomUUID().toString()
        // Queues a STATUS_VIEW control that expires in a minute; it goes out as an ordinary
        // MESSAGE frame.
        chats.queueStatusView(bob.userId, statusId, System.currentTimeMillis() + 60_000)
        val control = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        assertEquals("STATUS_VIEW::$statusId", bob.decryptRaw(control.packet!!))
        toBob.send(OutgoingAcknowledgement("ACK", control.messageId))
        // The control waits in the message table until its ACK, and then its row is removed.
        withTimeout(10_000) { while (holder.messageDao().getMessageById(control.messageId!!) != null) delay(50) } // delivered: out of the outbox

        // a future message stored before this run (the app restarted): the pass at connect finds nothing due yet and wakes when it is
        val sendAt = System.currentTimeMillis() + 1_500
        // A SCHEDULED row due 1.5 s from now, inserted directly.
        holder.messageDao().insertMessage(MessageEntity(UUID.randomUUID().toString(), bob.pin, "later", sendAt, true, "SCHEDULED", "TEXT", scheduledAt = sendAt))
        chats.dispatchDueScheduledMessages()
        val later = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        assertEquals("later", bob.decrypt(later.packet!!))
        awaitStatus("later", "SENT")
        // Due 300 ms from now; no other send happens that would trigger a dispatch.
        chats.scheduleFutureMessage(bob.pin, "later still", System.currentTimeMillis() + 300) // goes out when due, with nothing else sent
        val laterStill = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        assertEquals("later still", bob.decrypt(laterStill.packet!!))
        // sharing a name alice never set is refused, not queued as a withdrawal of the name bob may hold
        assertThrows(IdentitySharingUnavailable::class.java) { runBlocking { chats.setContactIdentitySharing(bob.pin, IdentityField.DISPLAY_NAME, true) } }
        // once set, alice's name goes to bob and her side shows it shared; bob's share of his name shows on hers
        prefs.saveDisplayName("Alice")
        // With a name set, the share is queued, and a dispatch pass is run before waiting for its
        // frame.
        chats.setContactIdentitySharing(bob.pin, IdentityField.DISPLAY_NAME, true)
        chats.dispatchDueScheduledMessages()
        val share = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        // The share goes out as a CAPTURE_SETTING control with the IDENTITY_SHARE prefix.
        assertTrue(bob.decryptRaw(share.packet!!).startsWith("CAPTURE_SETTING::IDENTITY_SHARE::"))
        val now = System.currentTimeMillis()
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(),
            bob.encryptRaw("CAPTURE_SETTING::" + IdentityShareProtocol.encode(gson, IdentityField.DISPLAY_NAME, IdentityShareUpdate(now, "Bob"))), now))
        // Waits for the first emission that carries the shared name, and fails after 15 seconds.
        val identity = withTimeout(15_000) { chats.observeContactIdentity(bob.userId).first { it.sharedName != null } }
        assertEquals(true to "Bob", identity.sharingName to identity.sharedName)
        toBob.ws.close(1000, null)
    }

    /**
     * Status updates arrive as ratchet controls: a text status is stored and later deleted, and a
     * photo status's sealed media is fetched and decrypted. A like and a reply notify Alice, and
     * the reply's reaction is recorded.
     */
    @Test
    fun aContactsTextStatusIsStoredAndItsDeletionRemovesIt() = runBlocking<Unit> {
        chats.connect()
        // This send only establishes the session the second account needs before it can send.
        chats.sendMessage(peerId = bob.pin, text = "hi").join()
        val toBob = Socket(bob).awaitOpen()
        bob.decrypt(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java).packet!!)

        val statusId = UUID.randomUUID().toString()
        val dto = StatusUpdateDto(statusId, bob.pin, "Bob", type = "TEXT", text = "at the crag", timestamp = System.currentTimeMillis(), engagementVersion = 2)
        // The payload carries the STATUS_UPDATE:: prefix twice, then the DTO as JSON.
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(), bob.encryptRaw("STATUS_UPDATE::STATUS_UPDATE::" + gson.toJson(dto)), dto.timestamp))
        val stored = withTimeout(10_000) { while (holder.statusDao().getStatusById(statusId) == null) delay(50); holder.statusDao().getStatusById(statusId)!! }
        // The status is stored under the sender's user id, although the DTO names its PIN.
        assertEquals(Triple(bob.userId, "at the crag", "Bob"), Triple(stored.userId, stored.text, stored.userName))

        // a photo status: its sealed media is fetched and decrypted where the status viewer finds it
        bob.use()
        val photo = "a photo of the crag".toByteArray()
        val sealed = MediaSecurityPipeline(context).encryptMedia(photo)
        // Uploaded under the "status" purpose with the sender's token, which is switched back
        // after the upload.
        val uploaded = api.uploadMedia(MultipartBody.Part.createFormData("file", "status.bin", sealed.encryptedBytes.toRequestBody()),
            bob.userId.toRequestBody(), purpose = "status").body()!!
        alice.use()
        val photoId = UUID.randomUUID().toString()
        val photoDto = StatusUpdateDto(photoId, bob.pin, "Bob", type = "IMAGE", timestamp = System.currentTimeMillis(), engagementVersion = 2,
            encryptedMedia = StatusAttachment(remoteStatusMediaUrl(uploaded.url)!!, sealed.keyHex, sealed.ivHex, sealed.sha256Hex))
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(), bob.encryptRaw("STATUS_UPDATE::STATUS_UPDATE::" + gson.toJson(photoDto)), photoDto.timestamp))
        val shown = withTimeout(10_000) {
            // Loops until statusMediaSource gives a path starting with "/", a local file rather
            // than a remote source, and returns it.
            while (true) holder.statusDao().getStatusById(photoId)?.let { statusMediaSource(context, it, it.mediaUri) }?.takeIf { it.startsWith("/") }
                ?.let { return@withTimeout it } ?: delay(50)
            @Suppress("UNREACHABLE_CODE") error("")
        }
        assertArrayEquals(photo, File(shown).readBytes())

        // A STATUS_DELETE control names the status id to remove.
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(), bob.encryptRaw("STATUS_UPDATE::STATUS_DELETE::$statusId"), System.currentTimeMillis()))
        withTimeout(10_000) { while (holder.statusDao().getStatusById(statusId) != null) delay(50) }

        // bob likes alice's own status: it is recorded and she is notified
        val mine = com.zenrovex.letstalkh.data.status.StatusEntity(UUID.randomUUID().toString(), "MY_STATUS", "Alice", type = "TEXT", text = "mine")
        // A status of Alice's own, stored under the MY_STATUS user id, for the other side to react
        // to.
        holder.statusDao().insertStatus(mine)
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(), bob.encryptRaw("STATUS_REACTION::${mine.id}"), System.currentTimeMillis()))
        val notifications = org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        // Waits for a notification whose text ends with the like message.
        withTimeout(10_000) { while (notifications.allNotifications.none { it.extras.getString("android.text").orEmpty().endsWith("liked your status ❤️") }) delay(50) }
        // his reply with a reaction: alice is notified of it, and his reaction shows among her status's viewers
        val reply = com.zenrovex.letstalkh.data.status.StatusReply(mine.id, alice.userId, "TEXT", "mine", mine.timestamp, "nice one", "🔥")
        // The reply goes as a text payload of type STATUS_REPLY, whose text is the serialized
        // reply.
        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(),
            bob.encryptRaw(gson.toJson(TextMessagePayload(gson.toJson(reply), "STATUS_REPLY", null, null, null, null, 0, null))), System.currentTimeMillis()))
        withTimeout(10_000) {
            // The reply's reaction is awaited as the single entry in the status's engagement JSON.
            while (com.zenrovex.letstalkh.data.status.StatusEngagement.decode(holder.statusDao().getStatusById(mine.id)!!.engagementJson).singleOrNull()?.reaction != "🔥") delay(50)
        }
        withTimeout(5_000) {
            // The reply also shows as a MessagingStyle line prefixed "Status reply: ".
            while (notifications.allNotifications.none { n ->
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages?.any { it.text == "Status reply: nice one" } == true
            }) delay(50)
        }
        toBob.ws.close(1000, null)
    }

    /**
     * An attachment is sealed and uploaded, and the recipient downloads and decrypts it. A caption
     * edit sends mediaCaptions, and the cached copy is exported to a backup and removed when the
     * thread is trashed with its media.
     */
    @Test
    fun anAttachmentIsUploadedSealedAndBobCanOpenIt() = runBlocking<Unit> {
        val toBob = Socket(bob).awaitOpen()
        chats.connect()
        val document = "%PDF-1.4\nminutes of the meeting\n%%EOF\n".toByteArray()
        val file = File(context.filesDir, "minutes.pdf").apply { writeBytes(document) }
        // Set by onComplete; it stays null if the callback never runs.
        var prepared: Boolean? = null
        chats.sendAttachments(bob.pin, "", "the minutes", listOf(PendingMediaAttachment(Uri.fromFile(file), "minutes.pdf", "application/pdf", document.size.toLong(), "file")),
            onComplete = { prepared = it }).join()
        assertEquals(true, prepared)

        val frame = gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java)
        val payload = gson.fromJson(bob.decryptRaw(frame.packet!!).removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
        assertEquals("the minutes", payload.caption)
        val metadata = payload.attachments.single()
        // The recipient downloads with its own bearer token on a separate client.
        val sealed = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${bob.token}").build()) }.build()
            .newCall(Request.Builder().url(metadata.url).build()).execute().use { it.body!!.bytes() }
        // The !! calls fail the test if the payload lacks the key, the IV or the hash.
        assertArrayEquals(document, MediaSecurityPipeline(context).decryptMedia(sealed, metadata.encryptionKeyHex!!, metadata.encryptionIvHex!!, metadata.sha256Hex!!))
        awaitStatus(holder.messageDao().getMessageById(frame.messageId!!)!!.content, "SENT")
        // alice edits its caption: bob gets the changed caption (mediaCaptions) to apply to his copy
        chats.editTextMessage(bob.pin, frame.messageId!!, "the final minutes", 0)
        // The edit arrives as an EDIT:: control with the payload JSON after the prefix.
        val edit = gson.fromJson(bob.decryptRaw(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java).packet!!)
            .removePrefix("EDIT::"), MessageEditPayload::class.java)
        assertEquals(listOf(AttachmentCaption(0, "the final minutes")), edit.mediaCaptions)

        // alice opens it: a chat backup with files takes the decrypted copy, and trashing the chat with its media removes it
        val opened = File(chats.downloadAndDecryptToCache(metadata).path!!)
        // Collects the export's progress lines, so the media step can be checked.
        val steps = mutableListOf<String>()
        ChatBackupRepository(context, holder, prefs, KeyStoreManager()).export(Uri.fromFile(File(context.cacheDir, "chats.ltbackup").apply { createNewFile() }), "backup password".toCharArray(), setOf("file")) { steps += it }
        assertTrue(steps.any { it.startsWith("Backing up media 1/1") })
        // With deleteMedia set, the cached decrypted copy is expected to be gone afterwards.
        chats.softDeleteThread(bob.pin, bob.userId, deleteMedia = true)
        assertFalse(opened.exists())
        toBob.ws.close(1000, null)
    }

    /**
     * After Alice's side loses its sessions, an unreadable packet is not stored. Instead she sends
     * a signed repair request naming the sender's current chain.
     */
    @Test
    fun aPacketAliceCannotReadBringsBobASignedRepairRequestForHisChain() = runBlocking<Unit> {
        chats.connect()
        chats.sendMessage(peerId = bob.pin, text = "hi").join()
        val toBob = Socket(bob).awaitOpen()
        bob.decrypt(gson.fromJson(toBob.next("MESSAGE", JsonObject::class.java), IncomingRatchetPayload::class.java).packet!!)
        // The next packet from the other side carries no X3DH header, since that session was
        // already set up, so Alice cannot decrypt it.
        holder.sessionDao().nukeAllSessions() // alice's phone lost the session

        toBob.send(OutgoingRatchetPayload(alice.userId, UUID.randomUUID().toString(), bob.encrypt("lost"), System.currentTimeMillis()))
        // Read as IncomingWsMessage because the repair request travels in payload as plain text,
        // not as a ratchet packet.
        val frame = toBob.next("MESSAGE", IncomingWsMessage::class.java)
        assertEquals(alice.userId, frame.senderId)
        val request = gson.fromJson(frame.payload!!.removePrefix(SessionRepair.REQUEST_PREFIX), SessionRepair.Request::class.java)
        // Verified with Alice's Ed25519 signing public key, for this sender and recipient pair, at
        // the current time.
        assertTrue(SessionRepair.verify(sodium, alice.userId, bob.userId, request, alice.signing.publicKey.asBytes, System.currentTimeMillis()))
        // The request must name the chain the sender is on now, or the repair would not match its
        // session.
        assertTrue(SessionRepair.matchesCurrentChain(sodium, bob.session!!, request))
        assertTrue(holder.messageDao().getAllMessages().none { it.content == "lost" })
        toBob.ws.close(1000, null)
    }

    /**
     * Not run in runBlocking, because checkAccess must run on the main looper through
     * awaitOnMainLooper.
     */
    @Test
    fun aWipeTheServerHoldsErasesAlicesPhoneAndItsReceiptIsDelivered() {
        chats.connect()
        File(context.filesDir, "photo.jpg").writeText("private")
        // Puts a pending wipe for this PIN on the local server.
        LocalServer.putWipe(alice.pin)

        // The device check MainActivity runs (DeviceAccessLoop) finds the pending wipe.
        val destruct = SelfDestructManager(context, prefs, holder, { chats }, api, sodium)
        // A false result means access was refused because the wipe ran.
        assertFalse(awaitOnMainLooper { destruct.checkAccess() })
        // The encrypted database file, the stored user id and app files are all gone after the
        // wipe.
        assertFalse(context.getDatabasePath("letstalkh_encrypted.db").exists())
        assertNull(prefs.getUserId())
        assertFalse(File(context.filesDir, "photo.jpg").exists())
        // Every step ran and the server answered the signed receipt, so no journal is left to resume.
        assertFalse(File(context.noBackupFilesDir, "security-wipe.json").exists())
    }
}
