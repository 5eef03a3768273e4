/*
 * Supplies UI tests with real accounts on the local server and a scriptable second user.
 * TestAccount signs up with a fresh PIN and an Ed25519 identity, then sets its display name
 * through an API whose requests carry its bearer token. It can also fill a phone's preferences
 * with that identity and publish the phone's pre-keys once the phone's database is open. TestPeer
 * adds its own pre-key bundle, a WebSocket whose frames queue up, one double-ratchet session
 * opened by the first send or the first incoming message, and per-group sender keys, so it can
 * trade one-to-one and group messages with the phone's user; close drops the socket.
 */
package com.zenrovex.letstalkh

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistributionMessage
import com.zenrovex.letstalkh.crypto.group.SenderKeyEnvelope
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.ratchet.RatchetState
import com.zenrovex.letstalkh.crypto.ratchet.X3DHHeader
import com.zenrovex.letstalkh.crypto.ratchet.receive
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts
import com.zenrovex.letstalkh.data.network.OneTimePreKeyPayload
import com.zenrovex.letstalkh.data.network.PreKeyUploadRequest
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.data.network.SignedPreKeyPayload
import com.zenrovex.letstalkh.data.network.UpdateProfileRequest
import com.zenrovex.letstalkh.data.repository.IncomingRatchetPayload
import com.zenrovex.letstalkh.data.repository.IncomingWsMessage
import com.zenrovex.letstalkh.data.repository.OutgoingAcknowledgement
import com.zenrovex.letstalkh.data.repository.OutgoingGroupWsMessage
import com.zenrovex.letstalkh.data.repository.OutgoingRatchetPayload
import com.zenrovex.letstalkh.data.repository.OutgoingReadReceipt
import com.zenrovex.letstalkh.data.repository.SenderKeyEnvelopeDto
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Shadows.shadowOf

/**
 * One libsodium binding and one Gson, shared by every account and peer in the test process.
 */
private val sodium = LazySodiumAndroid(SodiumAndroid())
private val gson = Gson()

/**
 * An account of the local server (started here) under the display name [name], and its API as it calls; the UI
 * tests' phone user is one.
 */
open class TestAccount(val name: String) {
    val pin = LocalServer.freshPin()
    // Ed25519 signing pair. Its public key, lowercased hex, is the account's identity key on the
    // server, and its secret key signs pre-keys.
    val signing = sodium.cryptoSignKeypair()!!
    val publicHex: String = signing.publicKey.asHexString.lowercase()
    // Properties initialise in declaration order, so pin and publicHex exist before sign-up.
    // Sign-up goes through a plain client because there is no token yet. A random UUID in the
    // address keeps accounts with the same name apart.
    val registered = LocalServer.start().let {
        LocalServer.signUp(NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(OkHttpClient())),
            "${name.lowercase()}.${UUID.randomUUID()}@mail.example", pin, publicHex)
    }
    val userId: String get() = registered.user_id
    // Throws if sign-up returned no token. The getter reads it again on each request.
    val token: String get() = registered.token!!
    // The interceptor adds the bearer token to every request this client makes, the WebSocket
    // upgrade included.
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
        .build()
    val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))

    init {
        // Runs after every property above, so api exists. Construction fails if the server refuses
        // the display name.
        check(runBlocking { api.updateMyProfile(UpdateProfileRequest(userId, display_name = name)).isSuccessful })
    }

    /** The app's preferences as registration leaves them for this user, master key from [password], no app lock. */
    fun signInOnThisPhone(app: LetsTalkhApplication, password: String = "secretpass1") {
        val prefs = SecurePreferences(app)
        prefs.setJwtToken(token)
        prefs.saveUserId(userId)
        prefs.saveLetsTalkhPin(pin)
        prefs.saveIdentityPublicKeyHex(publicHex)
        prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
        // The master key is derived from password only after the identity and PIN are saved. The
        // registered flag is written last.
        PinKeyDerivation(prefs, KeyStoreManager()).setupMasterKey(password)
        prefs.setRegistered(true)
    }

    /** Once the phone has opened its database: its pre-keys published, as registration publishes them. */
    fun publishPhonePreKeys(app: LetsTalkhApplication) = runBlocking {
        // Uses the same database holder as the app's ChatRepository, so the generated pre-keys are
        // stored in the phone's own database. The check fails the test if the bundle upload is
        // refused.
        val holder = app.chatRepository.databaseHolder
        val generator = PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)
        check(PreKeyUploader(api, generator, holder, sodium).uploadInitialBundle(userId, publicHex, signing.secretKey.asBytes))
    }
}

/**
 * Another user beside the phone's: his pre-keys published and kept in memory, his own WebSocket, and the app's
 * crypto (X3DH, double ratchet) for what he sends the phone's user and what she sends him.
 */
class TestPeer(name: String) : TestAccount(name) {
    private val x3dh = X3DHKeyAgreement(sodium)
    private val ratchet = DoubleRatchet(sodium)
    /**
     * X25519 form of the same Ed25519 pair the server knows. This lets X3DH on both sides use the
     * identity that the bundle is verified against.
     */
    private val identity = DhKeyPair(x3dh.ed25519PkToX25519(signing.publicKey.asBytes), x3dh.ed25519SkToX25519(signing.secretKey.asBytes))
    /**
     * The signed pre-key and one-time pre-key are fresh X25519 pairs, kept only in memory. They
     * are uploaded below under ids 1 and 7, and nextMessage uses the one-time key only when a
     * header names id 7.
     */
    private val signedPreKey = DhKeyPair.fromSodiumKeyPair(sodium.cryptoBoxKeypair())
    private val oneTimePreKey = DhKeyPair.fromSodiumKeyPair(sodium.cryptoBoxKeypair())
    /**
     * A single session, not keyed by recipient. It stays null until initiate or the responder
     * setup in nextMessage creates it.
     */
    private var session: RatchetState? = null
    private val senderKeys = SenderKeyProtocol(sodium)
    /**
     * Received sender-key distributions, keyed by (groupId, senderId). nextGroupText looks them up
     * with a group frame's from and senderId.
     */
    private val othersKeys = mutableMapOf<Pair<String?, String?>, SenderKeyDistributionMessage>()
    /**
     * His own sender-key state per group: current chain key, index of the next message, and
     * signing key pair.
     */
    private val ownKeys = mutableMapOf<String, Triple<ByteArray, Int, com.goterl.lazysodium.utils.KeyPair>>()
    /**
     * Filled on OkHttp's listener thread; only nextFrame takes from it.
     */
    private val frames = LinkedBlockingQueue<JsonObject>()
    /**
     * Frames already taken off the queue but not yet asked for by type, oldest first.
     */
    private val seen = mutableListOf<JsonObject>()
    /**
     * The API base URL with its first "https" replaced by "wss", plus the socket path. The
     * client's interceptor authenticates the upgrade.
     */
    private val socket: WebSocket = client.newWebSocket(
        Request.Builder().url(BuildConfig.API_BASE_URL.replaceFirst("https", "wss") + "api/v1/ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JsonParser.parseString(text).asJsonObject) }
        })

    init {
        // 64-byte Ed25519 detached signature over the 32-byte signed pre-key public key.
        val signature = ByteArray(64)
        check(sodium.cryptoSignDetached(signature, signedPreKey.publicKey, 32, signing.secretKey.asBytes))
        check(runBlocking {
            // His bundle: identity publicHex, signed pre-key id 1 with its signature, and one
            // one-time pre-key with id 7. check fails construction if the upload is refused.
            api.uploadPreKeys(PreKeyUploadRequest(userId, publicHex,
                SignedPreKeyPayload(1, sodium.toHexStr(signedPreKey.publicKey), sodium.toHexStr(signature)),
                listOf(OneTimePreKeyPayload(7, sodium.toHexStr(oneTimePreKey.publicKey))), true)).isSuccessful
        })
    }

    /** He asks [phone]'s user to connect and she accepts; the phone's contacts take him in (its database open). */
    fun becomeContactOf(phone: TestAccount, app: LetsTalkhApplication) = runBlocking {
        // The response is not checked. The request is found next by its sender_pin, and first
        // throws if the server holds none.
        api.sendContactRequest(SendContactRequestBody(pin, phone.pin, ""))
        val request = phone.api.getContactRequests(phone.pin, "received").body()!!.requests.first { it.sender_pin == pin }
        phone.api.respondToContactRequest(request.id, RespondToRequestBody("accept", phone.pin))
        // Writes the accepted contacts straight into the phone app's contact table.
        syncAcceptedContacts(phone.api, app.chatRepository.contactDao, phone.pin)
    }

    /** Sends [payload] (JSON of a message payload) to [to]; the first one opens the session with her bundle. */
    fun send(to: TestAccount, payload: Any): String = sendPlain(to, gson.toJson(payload))

    /**
     * Encrypts with the existing session, or with one opened by initiate when there is none. The
     * new state is stored before the frame is sent, so a send that fails the check has still used
     * up a ratchet step. Returns a random message id that callers can match receipts against.
     */
    fun sendPlain(to: TestAccount, plain: String): String {
        val (next, packet) = ratchet.encrypt(session ?: initiate(to), plain.toByteArray())
        session = next
        val id = UUID.randomUUID().toString()
        // OkHttp returns false when the socket is closing or closed or its outgoing queue is full;
        // check then fails.
        check(socket.send(gson.toJson(OutgoingRatchetPayload(to.userId, id, packet, System.currentTimeMillis()))))
        return id
    }

    fun sendText(to: TestAccount, text: String, replyToId: String? = null): String =
        send(to, TextMessagePayload(text, "TEXT", replyToId, null, null, null, 0, null))

    /**
     * Fetches her bundle and verifies it against her user id and identity key with Ed25519
     * detached verification. It then runs X3DH as initiator and starts the ratchet on her signed
     * pre-key. The X3DH header (his identity, the ephemeral key, the one-time key id used) is set
     * as pendingX3dhHeader. These are the three fields the responder side in nextMessage reads.
     */
    private fun initiate(to: TestAccount): RatchetState = runBlocking {
        val bundle = api.fetchPreKeyBundle(to.userId).body()!!
        val verified = PreKeyTrust.verify(bundle, to.userId, to.publicHex) { s, m, k -> sodium.cryptoSignVerifyDetached(s, m, m.size, k) }
        val agreed = x3dh.initiate(identity, x3dh.ed25519PkToX25519(verified.identity), verified.signedPreKey,
            verified.oneTimePreKey, bundle.one_time_prekey?.key_id)
        ratchet.initInitiator(agreed.rootKey, verified.signedPreKey)
            .copy(pendingX3dhHeader = X3DHHeader(publicHex, sodium.toHexStr(agreed.ephemeralPublicKey), agreed.usedOneTimePreKeyId))
    }

    /** The next frame of [type] that reached him (earlier frames of other types stay for later calls). */
    fun nextFrame(type: String, seconds: Long = 60): JsonObject {
        // Waits at most seconds in all. Each poll lasts no more than 50 ms, so the main looper is
        // idled and the deadline rechecked between polls: with 60 seconds and no frames, about
        // 1200 rounds.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            // Unwanted frames seen earlier are searched before any new poll, so frames of one type
            // are returned in arrival order.
            seen.firstOrNull { it.get("type")?.asString == type }?.let { seen.remove(it); return it }
            // the test holds the main thread while he waits: what the app resumes there (its sends among it) runs meanwhile
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            // Once the deadline has passed the wait is clamped to 0, so the poll returns at once
            // and the check below fails.
            val frame = frames.poll((deadline - System.nanoTime()).coerceIn(0, 50_000_000), TimeUnit.NANOSECONDS)
            // Every polled frame goes into seen, the wanted type included; the next round returns
            // it from there.
            if (frame != null) seen += frame else check(System.nanoTime() < deadline) { "no $type frame" }
        }
    }

    /** The next message to him, decrypted as the app would: its id and its plaintext JSON. */
    fun nextMessage(seconds: Long = 60): Pair<String, String> {
        // Fails if the frame has no packet.
        val incoming = gson.fromJson(nextFrame("MESSAGE", seconds), IncomingRatchetPayload::class.java)
        val opened = runBlocking {
            // The lambda is the responder setup that receive may call with a packet's X3DH header.
            // It runs X3DH from his identity and signed pre-key, using the one-time key only for
            // id 7, with her identity converted to X25519 and her ephemeral key.
            ratchet.receive(session, incoming.packet!!, publicHex) { header ->
                val root = x3dh.respond(identity, signedPreKey, oneTimePreKey.takeIf { header.usedOneTimePreKeyId == 7 },
                    x3dh.ed25519PkToX25519(sodium.toBinary(header.senderIdentityKeyHex)), sodium.toBinary(header.ephemeralPublicKeyHex))
                ratchet.initResponder(root, signedPreKey)
            }
        }
        // The session changes only when receive sets save; otherwise the earlier state stays.
        if (opened.save) session = opened.state
        return incoming.messageId!! to String(opened.plaintext)
    }

    /** The next text message to him (controls skipped): its id and payload. */
    fun nextText(seconds: Long = 60): Pair<String, TextMessagePayload> {
        // Each round gets the full timeout again. Plaintexts that fail to parse and payloads of
        // any type other than TEXT are dropped, so the total wait has no bound while such messages
        // keep arriving.
        while (true) {
            val (id, plain) = nextMessage(seconds)
            val payload = runCatching { gson.fromJson(plain, TextMessagePayload::class.java) }.getOrNull()
            if (payload?.type == "TEXT") return id to payload
        }
    }

    /** The next group message to him, opened under its sender's key that came pairwise ("SKDM::") before it. */
    fun nextGroupText(seconds: Long = 30): TextMessagePayload {
        // Takes the group frame first, then reads pairwise messages until one holds the
        // distribution for this frame's (from, senderId) pair. Pairwise messages without the
        // SKDM:: prefix are decrypted and thrown away.
        val frame = gson.fromJson(nextFrame("GROUP_MESSAGE", seconds), IncomingWsMessage::class.java)
        while ((frame.from to frame.senderId) !in othersKeys) {
            val plain = nextMessage(seconds).second
            if (plain.startsWith("SKDM::")) SenderKeyDistribution(sodium).deserialize(plain.removePrefix("SKDM::")).let { othersKeys[it.groupId to it.senderId] = it }
        }
        val key = othersKeys.getValue(frame.from to frame.senderId)
        val dto = gson.fromJson(frame.payload!!.removePrefix("GROUP_MESSAGE::"), SenderKeyEnvelopeDto::class.java)
        var chain = sodium.toBinary(key.chainKeyHex)
        // Advances the distributed chain key once per step from the distribution's index to the
        // envelope's. For example, a key at index 0 and an envelope at 3 take three derivations;
        // when the envelope's index is not higher, none run.
        repeat(dto.chainIndex - key.chainIndex) { chain = senderKeys.deriveNextChainKey(chain) }
        // The signature is checked against the sender's signing public key from the distribution.
        val plain = senderKeys.decrypt(SenderKeyEnvelope(sodium.toBinary(dto.ciphertextHex), dto.chainIndex, sodium.toBinary(dto.signatureHex)),
            senderKeys.deriveMessageKey(chain), sodium.toBinary(key.signingPublicKeyHex))
        return gson.fromJson(String(plain), TextMessagePayload::class.java)
    }

    /** Sends [text] to the group [groupId] under his sender key, made and sent pairwise to [to] the first time. */
    fun sendGroupText(to: TestAccount, groupId: String, text: String): String {
        // First message to a group: a new chain and signing pair are made. Their distribution goes
        // pairwise, with the SKDM:: prefix, to to alone, opening the ratchet session if needed,
        // and the chain starts at index 0.
        val (chain, index, signingKeys) = ownKeys[groupId] ?: SenderKeyDistribution(sodium).generateSenderKey().let { (chain, keys) ->
            val skdm = SenderKeyDistribution(sodium).createDistributionMessage(groupId, userId, chain, keys.publicKey.asBytes)
            sendPlain(to, "SKDM::" + SenderKeyDistribution(sodium).serialize(skdm))
            Triple(chain, 0, keys)
        }
        val payload = gson.toJson(TextMessagePayload(text, "TEXT", null, null, null, null, 1, null)).toByteArray()
        // encrypt returns the envelope and the next chain key. Storing that key with index + 1
        // keeps his chain in step with the receiver's deriveNextChainKey.
        val (envelope, next) = senderKeys.encrypt(payload, chain, index, signingKeys.secretKey.asBytes)
        ownKeys[groupId] = Triple(next, index + 1, signingKeys)
        val dto = SenderKeyEnvelopeDto(sodium.toHexStr(envelope.ciphertext), envelope.chainIndex, sodium.toHexStr(envelope.signature), groupId)
        val id = UUID.randomUUID().toString()
        // The envelope goes as JSON behind the GROUP_MESSAGE:: prefix inside the payload, the form
        // nextGroupText strips.
        check(socket.send(gson.toJson(OutgoingGroupWsMessage(groupId, id, "GROUP_MESSAGE::" + gson.toJson(dto), System.currentTimeMillis()))))
        return id
    }

    /** Acknowledges delivery of message [id] (the sender sees it delivered), and with [read] reads it. */
    fun receipt(from: TestAccount, id: String, read: Boolean = false) {
        // The ACK is always sent. The READ_RECEIPT is sent only with read, and it names the
        // original sender and this one id.
        check(socket.send(gson.toJson(OutgoingAcknowledgement("ACK", id))))
        if (read) check(socket.send(gson.toJson(OutgoingReadReceipt("READ_RECEIPT", from.userId, listOf(id)))))
    }

    fun close() {
        // 1000 is the WebSocket normal-closure code.
        socket.close(1000, null)
    }
}
