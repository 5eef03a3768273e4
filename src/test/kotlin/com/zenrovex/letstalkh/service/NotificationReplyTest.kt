/*
 * Runs one reply end to end through the local server. Bob sends Alice an encrypted text over his
 * own WebSocket, the app posts a message notification for it, and the test fills in and fires that
 * notification's reply action the way the system would. One preferences store holds the token that
 * the shared API client sends, so the token is switched before each account acts. Bob keeps the
 * ratchet session his first message created, and that session lets him decrypt Alice's reply. The
 * test ends by checking the reply text, the quoted message id and that the notification was
 * cancelled.
 */
package com.zenrovex.letstalkh.service

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.ratchet.X3DHHeader
import com.zenrovex.letstalkh.crypto.ratchet.receive
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.IncomingRatchetPayload
import com.zenrovex.letstalkh.data.repository.OutgoingRatchetPayload
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Alice's phone is the app (her ChatRepository over its database); Bob is driven through his own WebSocket and the
 * app's crypto classes, as in data/ChatRepositoryTest. Bob's text posts the message notification; its reply action,
 * answered as the system answers it, reaches MessageNotificationActionReceiver (declared in the manifest) and Bob
 * gets the reply.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationReplyTest {
    private val context = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val prefs = SecurePreferences(context)
    private val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private val x3dh = X3DHKeyAgreement(sodium)
    private val ratchet = DoubleRatchet(sodium)
    private val gson = Gson()

    /**
     * Signs up a fresh account on the local server as soon as it is built, with a random address,
     * a new pin and an Ed25519 signing key pair whose lowercase hex public key is its identity.
     */
    private inner class Account {
        val pin = LocalServer.freshPin()
        val email = "${UUID.randomUUID()}@mail.example"
        val signing = sodium.cryptoSignKeypair()!!
        val publicHex: String = signing.publicKey.asHexString.lowercase()
        lateinit var userId: String
        lateinit var token: String

        init {
            // Clears any token an earlier account left in the shared preferences before this
            // sign-up goes out through the shared client.
            prefs.setJwtToken(null)
            val registered = LocalServer.signUp(api, email, pin, publicHex)
            userId = registered.user_id
            token = registered.token!!
        }
    }

    /**
     * Bob's own socket sends his bearer token through its own OkHttp client, so it does not depend
     * on which token the shared preferences hold. Frames arrive on OkHttp's thread and reach the
     * test thread through the blocking queue.
     */
    private inner class Socket(account: Account) : WebSocketListener() {
        val frames = LinkedBlockingQueue<JsonObject>()
        /**
         * The address is the API base with its https scheme swapped for wss (replaceFirst changes
         * only the first occurrence) and api/v1/ws appended, so the base is expected to end in a
         * slash.
         */
        val ws: WebSocket = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${account.token}").build()) }
            .build()
            .newWebSocket(Request.Builder().url(BuildConfig.API_BASE_URL.replaceFirst("https", "wss") + "api/v1/ws").build(), this)

        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JsonParser.parseString(text).asJsonObject) }

        /**
         * Returns the next frame whose type is MESSAGE and skips all others. Each poll waits up to
         * 15 seconds, so the call fails only when 15 seconds pass with no frame at all, however
         * many other frames came before.
         */
        fun nextMessage(): IncomingRatchetPayload {
            while (true) {
                val frame = frames.poll(15, TimeUnit.SECONDS) ?: error("no MESSAGE frame")
                if (frame.get("type")?.asString == "MESSAGE") return gson.fromJson(frame, IncomingRatchetPayload::class.java)
            }
        }
    }

    @Test
    fun theReplyActionOfAMessageNotificationSendsTheReply() = runBlocking<Unit> {
        LocalServer.start()
        val alice = Account()
        val bob = Account()
        // Bob's token is stored so the contact request goes out as Bob, from his pin to Alice's.
        prefs.setJwtToken(bob.token)
        api.sendContactRequest(SendContactRequestBody(bob.pin, alice.pin, ""))

        // alice's phone: her identity, database, pre-keys and bob among her contacts, as ChatRepositoryTest sets it up
        prefs.setJwtToken(alice.token)
        prefs.saveIdentityPublicKeyHex(alice.publicHex)
        prefs.saveIdentityPrivateKeyHex(alice.signing.secretKey.asHexString)
        prefs.saveUserId(alice.userId)
        prefs.saveLetsTalkhPin(alice.pin)
        val chats = context.chatRepository
        // The repository's database is opened with a fixed 32-byte key before any DAO is used.
        val holder = chats.databaseHolder.apply { initialize(ByteArray(32) { 9 }) }
        // Alice must have exactly one received request, Bob's; single() fails on none or several.
        val request = api.getContactRequests(alice.pin, "received").body()!!.requests.single()
        api.respondToContactRequest(request.id, RespondToRequestBody("accept", alice.pin))
        // Pulls the accepted contact into Alice's database so her repository knows Bob when his
        // message arrives.
        syncAcceptedContacts(api, holder.contactDao(), alice.pin)
        val generator = PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)
        val uploader = PreKeyUploader(api, generator, holder, sodium)
        // Alice publishes a pre-key bundle signed with her Ed25519 secret key; Bob cannot start a
        // session until this upload succeeds.
        assertTrue(uploader.uploadInitialBundle(alice.userId, alice.publicHex, alice.signing.secretKey.asBytes))
        // Bob's socket and Alice's repository connection are both open before Bob sends anything.
        val toBob = Socket(bob)
        chats.connect()

        // bob opens a session with alice's published bundle and writes to her
        val bundle = api.fetchPreKeyBundle(alice.userId).body()!!
        // The bundle is accepted only if its signatures check against Alice's identity key through
        // libsodium's detached Ed25519 verify; verified holds the keys taken from it.
        val verified = PreKeyTrust.verify(bundle, alice.userId, alice.publicHex) { s, m, k -> sodium.cryptoSignVerifyDetached(s, m, m.size, k) }
        // X3DH works on X25519 keys, so Bob's Ed25519 identity pair, and Alice's identity key
        // below, are converted first.
        val bobIdentity = DhKeyPair(x3dh.ed25519PkToX25519(bob.signing.publicKey.asBytes), x3dh.ed25519SkToX25519(bob.signing.secretKey.asBytes))
        // The one-time pre-key and its id both come from the bundle and may be absent. The
        // agreement yields the root key and Bob's ephemeral public key.
        val agreed = x3dh.initiate(bobIdentity, x3dh.ed25519PkToX25519(verified.identity), verified.signedPreKey,
            verified.oneTimePreKey, bundle.one_time_prekey?.key_id)
        // The first ratchet state carries an X3DH header with Bob's identity, his ephemeral key
        // and the one-time pre-key id he used, so Alice can derive the same root key from the
        // first packet. encrypt returns the advanced session, which is kept for reading the reply.
        val (session, packet) = ratchet.encrypt(
            ratchet.initInitiator(agreed.rootKey, verified.signedPreKey)
                .copy(pendingX3dhHeader = X3DHHeader(bob.publicHex, sodium.toHexStr(agreed.ephemeralPublicKey), agreed.usedOneTimePreKeyId)),
            gson.toJson(TextMessagePayload("are you coming?", "TEXT", null, null, null, null, 0, null)).toByteArray(),
        )
        // This message id is what the reply must quote as replyToId.
        val first = UUID.randomUUID().toString()
        // OkHttp's send returns true only when the frame was queued, so a closed socket fails
        // here.
        assertTrue(toBob.ws.send(gson.toJson(OutgoingRatchetPayload(alice.userId, first, packet, System.currentTimeMillis()))))

        // the message notification alice's phone posts, and its reply action answered as the system does
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Polls every 50 ms for up to 15 seconds until a notification is posted, then requires
        // exactly one.
        val notification = withTimeout(15_000) {
            while (shown.allNotifications.isEmpty()) delay(50)
            shown.allNotifications.single()
        }
        // The reply action is found by its semantic action, not by its title.
        val reply = notification.actions.single { it.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY }
        val answer = Intent()
        // The typed answer is stored under the remote input's own result key, as the system fills
        // in a reply typed in the notification shade.
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence(reply.remoteInputs.single().resultKey, "on my way") })
        // Sending the pending intent with this intent merges in its extras, so the receiver sees
        // the remote input results.
        reply.actionIntent.send(context, 0, answer)
        // Runs the queued main-looper work so the broadcast reaches the receiver before the test
        // waits for Bob's frame.
        shadowOf(Looper.getMainLooper()).idle()

        // bob reads the reply, which quotes his message, and the notification is gone
        val frame = toBob.nextMessage()
        // The packet continues the session Bob started, so the lambda fails the test if receive
        // ever calls it.
        val plain = ratchet.receive(session, frame.packet!!, bob.publicHex) { error("bob holds the session") }.plaintext
        val text = gson.fromJson(String(plain), TextMessagePayload::class.java)
        // Text and quoted id are compared as one pair, so a failure message shows both.
        assertEquals("on my way" to first, text.text to text.replyToId)
        // Once the reply is sent, the notification must be cancelled within 10 seconds.
        withTimeout(10_000) { while (shown.allNotifications.isNotEmpty()) delay(50) }

        // 1000 is the WebSocket normal-closure code. The database and stored token are then
        // cleared after the socket closes.
        toBob.ws.close(1000, null)
        chats.disconnect()
        holder.destroy()
        prefs.setJwtToken(null)
    }
}
