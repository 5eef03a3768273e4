/*
 * Exercises the app's Retrofit API and OkHttp client against LocalServer, covering sign-up by
 * emailed code, sign-in with the identity key, profiles, contacts and pre-keys, media upload and
 * ranged download, the WebSocket relay, communities and verified reports. Authentication goes
 * through SecurePreferences: use() writes an account's token there, and AuthInterceptor, built on
 * the same prefs, adds it to later requests and sockets. Which account a call acts as therefore
 * depends on the last use() or setJwtToken before it. signUp clears the token, checks that the PIN
 * is free, gets a verification token through requestOtp and LocalServer.lastCode, and registers
 * the identity key.
 */
package com.zenrovex.letstalkh.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts
import com.zenrovex.letstalkh.data.network.AppConfiguration
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.data.network.CommunityAcceptBody
import com.zenrovex.letstalkh.data.network.CommunityEditBody
import com.zenrovex.letstalkh.data.network.CommunityGroupBody
import com.zenrovex.letstalkh.data.network.CommunityGroupDto
import com.zenrovex.letstalkh.data.network.CreateGroupRequestBody
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.OtpRequest
import com.zenrovex.letstalkh.data.network.OtpVerifyRequest
import com.zenrovex.letstalkh.data.network.RecoveryAccountUnavailable
import com.zenrovex.letstalkh.data.network.RegisterRequest
import com.zenrovex.letstalkh.data.network.RespondToGroupRequestBody
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.data.network.VerifiedChatReportBody
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.data.repository.IncomingPresenceMessage
import com.zenrovex.letstalkh.data.repository.IncomingTypingFrame
import com.zenrovex.letstalkh.data.repository.IncomingWsMessage
import com.zenrovex.letstalkh.data.repository.OutgoingAcknowledgement
import com.zenrovex.letstalkh.data.repository.OutgoingReadReceipt
import com.zenrovex.letstalkh.data.repository.TypingActor
import com.zenrovex.letstalkh.data.repository.TypingTracker
import com.zenrovex.letstalkh.di.DatabaseModule
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.MessageReporting
import com.zenrovex.letstalkh.security.SecurePreferences
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own API client, as NetworkModule builds it, against the local server (stubs/server) over TLS. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = SecurePreferences(context)
    /**
     * The interceptor shares the prefs instance that use() and setJwtToken write, which is how
     * switching accounts reaches both HTTP requests and sockets.
     */
    private val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private val gson = Gson()

    init {
        // Runs when each test instance is built, before any test body.
        LocalServer.start()
    }

    /** One person's phone: its identity key, and its token once signed up (use() puts it in SecurePreferences). */
    private inner class Account(val pin: String = LocalServer.freshPin()) {
        /**
         * A random address keeps each Account new to the server; the email_in_use check below
         * reuses one on purpose.
         */
        val email = "${UUID.randomUUID()}@mail.example"
        private val keys = sodium.cryptoSignKeypair()
        /**
         * Lowercase hex, since the tests compare it with the public_key_hex the server returns.
         */
        val publicHex: String = keys.publicKey.asHexString.lowercase()
        /**
         * Kept for identity-proof sign-in and for signing pre-keys.
         */
        val secretHex: String = keys.secretKey.asHexString
        /**
         * Set only by signUp; reading either one before that throws.
         */
        lateinit var userId: String
        lateinit var token: String
        fun use() = prefs.setJwtToken(token)
    }

    private suspend fun verifiedToken(account: Account): String {
        // Reads the code the server issued from LocalServer and exchanges it for the verification
        // token that registration needs.
        assertTrue(api.requestOtp(OtpRequest(account.email, true)).isSuccessful)
        return api.verifyOtp(OtpVerifyRequest(account.email, LocalServer.lastCode(account.email))).body()!!.verification_token
    }

    private fun signUp(account: Account = Account()) = account.apply {
        // Clears any earlier account's token, so availability and registration go out without a
        // bearer.
        prefs.setJwtToken(null)
        runBlocking {
            assertTrue(api.checkPinAvailability(pin).body()!!.available)
            val registered = api.registerIdentity(RegisterRequest(pin, publicHex, email, verifiedToken(account))).body()!!
            userId = registered.user_id
            token = registered.token!!
        }
    }

    /**
     * Reads the "code" field of the JSON error body; the body can be consumed only once per
     * response.
     */
    private fun errorCode(response: retrofit2.Response<*>) = JSONObject(response.errorBody()!!.string()).getString("code")

    @Test
    fun onboardingProfileIsSavedToTheAccount() = runBlocking<Unit> {
        val account = signUp().apply { use() }
        prefs.saveUserId(account.userId)
        val holder = DatabaseModule.provideDatabaseHolder(context)
        ProfileRepository(context, api, prefs, holder)
            .saveOnboardingProfile(" Ada Lovelace ", "Counts", "Poetical science", "1815-12-10")
        assertEquals("Ada Lovelace", api.getPublicProfile(account.pin).body()!!.display_name)
        assertEquals("Poetical science", api.getAccountSettings().body()!!.brainchild)
        assertTrue(prefs.isRegistered() && prefs.hasSyncedOnboardingProfile())
        assertEquals("Counts", prefs.accountSettings.biodata)

        // the app takes names of up to 100 characters, and publishes its photo as an absolute URL of the backend
        val profiles = ProfileRepository(context, api, prefs, holder)
        // A name of exactly 100 characters must be accepted.
        profiles.saveOnboardingProfile("N".repeat(100), "Counts", "Poetical science", "1815-12-10")
        val photo = java.io.File(context.filesDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The published URL must be the exact value the public profile now returns.
        val published = profiles.uploadAndPublishProfilePic(android.net.Uri.fromFile(photo)).getOrThrow()
        assertEquals(published, api.getPublicProfile(account.pin).body()!!.profile_pic_url)
    }

    @Test
    fun signUpByEmailCodeThenSignInWithTheIdentityKey() = runBlocking<Unit> {
        // A token that is not valid still gets the app configuration, since this request goes
        // without the bearer.
        prefs.setJwtToken("not-a-token") // app-config goes without the bearer
        val config = api.getAppConfiguration().body()!!
        assertTrue(config.allows(AppConfiguration.REGISTRATION))
        assertFalse(config.allows(AppConfiguration.SERVER_TRANSCRIPTION))

        val alice = Account()
        assertTrue(api.requestOtp(OtpRequest(alice.email, true)).isSuccessful)
        val code = LocalServer.lastCode(alice.email)
        // The wrong code is picked so that it always differs from the real one.
        val wrong = api.verifyOtp(OtpVerifyRequest(alice.email, if (code == "0000") "0001" else "0000"))
        assertEquals(400, wrong.code()) // RegistrationViewModel: "Invalid OTP code"
        val token = api.verifyOtp(OtpVerifyRequest(alice.email, code)).body()!!.verification_token
        val registered = api.registerIdentity(RegisterRequest(alice.pin, alice.publicHex, alice.email, token)).body()!!
        // The server's user id must already be in the canonical form PreKeyTrust uses.
        assertEquals(registered.user_id, PreKeyTrust.canonicalUserId(registered.user_id))
        assertFalse(api.checkPinAvailability(alice.pin).body()!!.available)
        // Once the email is registered, a new code request for it fails with 409 and code
        // email_in_use.
        val again = api.requestOtp(OtpRequest(alice.email, true))
        assertEquals(409 to "email_in_use", again.code() to errorCode(again))

        // the PIN is taken: a 409 that is not email_in_use, and the app signs in with its saved identity instead
        val other = Account(alice.pin)
        // Same PIN as alice, but its own key and email, so only the PIN clashes.
        val taken = api.registerIdentity(RegisterRequest(other.pin, other.publicHex, other.email, verifiedToken(other)))
        assertEquals(409 to "pin_taken", taken.code() to errorCode(taken))
        val identity = IdentityProofClient(api, sodium)
        // Sign-in proves possession of the identity secret key and returns a new token for the
        // same user id.
        val proof = identity.authenticate(alice.pin, alice.publicHex, alice.secretHex)
        assertEquals(registered.user_id, proof.user_id)
        assertNotEquals(registered.token, proof.token)
        // Alice's PIN with another key throws IllegalArgumentException; a PIN with no account
        // throws RecoveryAccountUnavailable.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { identity.authenticate(alice.pin, other.publicHex, other.secretHex) }
        }
        assertThrows(RecoveryAccountUnavailable::class.java) {
            runBlocking { identity.authenticate(Account().pin, other.publicHex, other.secretHex) }
        }

        // the fresh token works; elite stays unpaid until the order is paid (only test code can)
        prefs.setJwtToken(proof.token)
        assertEquals(alice.email, api.getAccountSettings().body()!!.email)
        val checkout = api.startEliteCheckout(mapOf("referral_code" to "", "purchase_type" to "elite")).body()!!
        assertNotNull(checkout.websiteUri())
        // A specific order reads pending until LocalServer marks it paid; the membership without
        // an order id has no expiry until then.
        assertEquals("pending", api.getEliteMembership(checkout.orderId).body()!!.orderStatus)
        assertNull(api.getEliteMembership().body()!!.expiresAt)
        LocalServer.markOrderPaid(checkout.orderId)
        assertNotNull(api.getEliteMembership().body()!!.expiresAt)
    }

    @Test
    fun contactsFindEachOtherByPinAndFetchPreKeys() = runBlocking<Unit> {
        val alice = signUp()
        val bob = signUp()
        val holder = DatabaseModule.provideDatabaseHolder(context)
        holder.initialize(ByteArray(32) { 7 })
        try {
            alice.use()
            val generator = PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)
            val uploader = PreKeyUploader(api, generator, holder, sodium)
            // Uploads the initial bundle signed with alice's identity key; the server then counts
            // 100 one-time keys.
            assertTrue(uploader.uploadInitialBundle(alice.userId, alice.publicHex, sodium.toBinary(alice.secretHex)))
            assertEquals(100, api.getPreKeyCount(alice.userId).body()!!.count)

            bob.use()
            // Bob fetches alice's profile by her PIN, passing his own.
            val profile = api.getPublicProfile(alice.pin, bob.pin).body()!!
            assertEquals(alice.userId to alice.publicHex, profile.user_id to profile.public_key_hex)
            val request = SendContactRequestBody(bob.pin, alice.pin, "Hi, it's Bob")
            assertEquals("pending", api.sendContactRequest(request).body()!!.status)
            // Sending the same request a second time is refused with 409.
            assertEquals(409, api.sendContactRequest(request).code())

            alice.use()
            val received = api.getContactRequests(alice.pin, "received").body()!!.requests.single()
            assertEquals(bob.userId to "pending", received.peer_user_id to received.status)
            val answer = api.respondToContactRequest(received.id, RespondToRequestBody("accept", alice.pin)).body()!!
            assertEquals(bob.userId to bob.publicHex, answer.peer_user_id to answer.peer_public_key_hex)
            // Both accounts sync into this one holder, so one contact table ends up with both
            // contacts.
            syncAcceptedContacts(api, holder.contactDao(), alice.pin) // as each phone stores its new contact
            bob.use()
            syncAcceptedContacts(api, holder.contactDao(), bob.pin)
            val contacts = holder.contactDao()
            assertEquals(bob.userId to bob.publicHex, contacts.getContactByPin(bob.pin)!!.let { it.userId to it.publicKeyHex })
            assertEquals(alice.userId to alice.publicHex, contacts.getContactByPin(alice.pin)!!.let { it.userId to it.publicKeyHex })

            // bob starts X3DH: alice's bundle verifies, and each fetch takes one of her one-time keys
            val bundle = api.fetchPreKeyBundle(alice.userId).body()!!
            // The callback checks each detached signature against the identity key taken from the
            // profile, not from the bundle.
            val verified = PreKeyTrust.verify(bundle, alice.userId, profile.public_key_hex) { signature, signed, identity ->
                sodium.cryptoSignVerifyDetached(signature, signed, signed.size, identity)
            }
            assertNotNull(verified.oneTimePreKey)
            // A second fetch returns a different one-time key, so the count drops from 100 to 98.
            assertNotEquals(bundle.one_time_prekey, api.fetchPreKeyBundle(alice.userId).body()!!.one_time_prekey)
            alice.use()
            assertEquals(98, api.getPreKeyCount(alice.userId).body()!!.count)
        } finally {
            holder.destroy()
        }
    }

    @Test
    fun aRepairedSignedPreKeyStaysRepairedWhenOneTimeKeysAreReplenished() = runBlocking<Unit> {
        val alice = signUp().apply { use() }
        val holder = DatabaseModule.provideDatabaseHolder(context)
        holder.initialize(ByteArray(32) { 7 })
        try {
            val generator = PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)
            // The stored signed pre-key is signed by an unrelated Account's key, so it does not
            // match alice's identity.
            generator.generateSignedPreKey(1, sodium.toBinary(Account().secretHex)) // signed by an identity key she no longer has
            val uploader = PreKeyUploader(api, generator, holder, sodium)
            // Repair re-signs the signed pre-key with alice's key; replenishing afterwards must
            // not bring back the mismatched one, which the bundle verification checks.
            assertTrue(uploader.repairSignedPreKey(alice.userId, alice.publicHex, sodium.toBinary(alice.secretHex)))
            assertTrue(uploader.checkAndReplenish(alice.userId, sodium.toBinary(alice.secretHex)))
            PreKeyTrust.verify(api.fetchPreKeyBundle(alice.userId).body()!!, alice.userId, alice.publicHex) { signature, signed, identity ->
                sodium.cryptoSignVerifyDetached(signature, signed, signed.size, identity)
            }
        } finally {
            holder.destroy()
        }
    }

    @Test
    fun mediaUploadsWholeOrResumedAndDownloadsByRange() = runBlocking<Unit> {
        val alice = signUp().apply { use() }
        // A fixed byte pattern, so any range can be compared with the same slice of the array.
        val bytes = ByteArray(100_000) { (it * 31 + it / 7).toByte() }
        val part = MultipartBody.Part.createFormData("file", "clip.bin", bytes.toRequestBody("application/octet-stream".toMediaType()))
        val text = "text/plain".toMediaType()
        // ephemeral=true makes the asset view-once, which is why it comes with a delete_token used
        // at the end.
        val asset = api.uploadMedia(part, alice.userId.toRequestBody(text), ephemeral = "true".toRequestBody(text)).body()!!
        assertEquals(100_000L, asset.size_bytes)
        // mediaUrl gives null for any other form of URL, so the !! fails if the server returns
        // one.
        val url = appBackendEndpoint.mediaUrl(asset.url)!! // the app accepts only /api/v1/media/<uuid> on its backend
        // The range 1000-1999 is inclusive, so it holds 1000 bytes, matching copyOfRange(1000,
        // 2000).
        client.newCall(Request.Builder().url(url).header("Range", "bytes=1000-1999").build()).execute().use {
            assertEquals(206 to "bytes 1000-1999/100000", it.code to it.header("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(1000, 2000), it.body!!.bytes())
        }

        // resumable: blocks at the offset the server confirms, then the digest
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val id = "draft-${UUID.randomUUID()}"
        val description = ResumableMediaUpload("clip.bin", bytes.size.toLong(), sha)
        // A fresh draft id starts at offset 0.
        assertEquals("0", api.beginMediaUpload(id, description).headers()["Upload-Offset"])
        val first = api.appendMediaUpload(id, 0, bytes.copyOfRange(0, 60_000).toRequestBody())
        assertEquals("60000", first.headers()["Upload-Offset"])
        // Appending at a stale offset is refused with 409 and leaves the draft at 60000.
        assertEquals(409, api.appendMediaUpload(id, 0, bytes.copyOfRange(0, 10).toRequestBody()).code())
        assertEquals("60000", api.beginMediaUpload(id, description).headers()["Upload-Offset"]) // resumes
        api.appendMediaUpload(id, 60_000, bytes.copyOfRange(60_000, bytes.size).toRequestBody())
        // A finish with the wrong digest is refused with 422; the correct one completes the asset
        // at the full 100,000 bytes.
        assertEquals(422, api.finishMediaUpload(id, "0".repeat(64)).code())
        val resumed = api.finishMediaUpload(id, sha).body()!!
        assertEquals(100_000L, resumed.size_bytes)
        client.newCall(Request.Builder().url(appBackendEndpoint.mediaUrl(resumed.url)!!).build()).execute().use {
            assertArrayEquals(bytes, it.body!!.bytes())
        }

        // a view-once asset is consumed with its delete token, then gone
        assertEquals(403, api.consumeMedia(asset.asset_id, mapOf("delete_token" to "wrong")).code())
        assertTrue(api.consumeMedia(asset.asset_id, mapOf("delete_token" to asset.delete_token!!)).isSuccessful)
        // After the consume, the same URL returns 404.
        assertEquals(404, client.newCall(Request.Builder().url(url).build()).execute().use { it.code })
    }

    /** A WebSocket to the relay, opened with the token in SecurePreferences (AuthInterceptor adds it). */
    private inner class Socket : WebSocketListener() {
        /**
         * Filled by the OkHttp listener thread; seen holds frames already taken from the queue but
         * not yet matched.
         */
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val seen = mutableListOf<JsonObject>()
        /**
         * Released on open and on failure alike, so awaitOpen never waits out a refused handshake.
         */
        private val opened = CountDownLatch(1)
        var failure: Response? = null
        /**
         * The socket URL is the API base URL with https replaced by wss, plus api/v1/ws.
         */
        val ws: WebSocket = client.newWebSocket(
            Request.Builder().url(BuildConfig.API_BASE_URL.replaceFirst("https", "wss") + "api/v1/ws").build(), this)

        override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JsonParser.parseString(text).asJsonObject) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The handshake response is kept so a refused socket's status code can be checked.
            failure = response
            opened.countDown()
        }

        /**
         * Asserts only that the socket opened or failed within 10 seconds; callers read failure to
         * tell which.
         */
        fun awaitOpen() = apply { assertTrue(opened.await(10, TimeUnit.SECONDS)) }
        fun send(frame: Any) = assertTrue(ws.send(gson.toJson(frame)))

        /** The next frame of this type that matches, in arrival order; frames passed over stay for later calls. */
        fun <T> next(type: String, cls: Class<T>, match: (JsonObject) -> Boolean = { true }): T {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (true) {
                seen.firstOrNull { it.get("type")?.asString == type && match(it) }?.let {
                    seen.remove(it)
                    return gson.fromJson(it, cls)
                }
                seen += frames.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: error("no $type frame")
            }
        }
    }

    @Test
    fun theRelayQueuesDeliversAndReports() = runBlocking<Unit> {
        val alice = signUp()
        val bob = signUp().apply { use() }
        // Bob asks alice to connect and alice accepts, so each gets presence and messages for the
        // other.
        api.sendContactRequest(SendContactRequestBody(bob.pin, alice.pin, ""))
        alice.use()
        val request = api.getContactRequests(alice.pin, "received").body()!!.requests.single()
        api.respondToContactRequest(request.id, RespondToRequestBody("accept", alice.pin))
        val toAlice = Socket().awaitOpen()
        // On connect the relay sends one presence frame per contact; bob has never connected, so
        // lastSeen is 0.
        val snapshot = toAlice.next("PRESENCE", IncomingPresenceMessage::class.java) // of each contact, on connect
        assertEquals(Triple(bob.userId, false, 0L), Triple(snapshot.userId, snapshot.online, snapshot.lastSeen))

        // bob is offline: the message waits for him
        val hello = mapOf("to" to bob.userId, "messageId" to UUID.randomUUID().toString(), "payload" to "hello",
            "sentAt" to System.currentTimeMillis())
        toAlice.send(hello)
        // SENT and then QUEUED arrive in order, the second because bob has no socket yet.
        assertEquals("SENT", toAlice.next("STATUS", IncomingWsMessage::class.java).status)
        assertEquals("QUEUED", toAlice.next("STATUS", IncomingWsMessage::class.java).status)
        bob.use()
        val toBob = Socket().awaitOpen()
        // Bob's first presence frame reports alice online.
        assertEquals(true, toBob.next("PRESENCE", IncomingPresenceMessage::class.java).online)
        val received = toBob.next("MESSAGE", IncomingWsMessage::class.java)
        assertEquals(Triple(hello["messageId"], alice.userId, "hello"), Triple(received.messageId, received.senderId, received.payload))
        // Bob's ACK is what turns alice's message to DELIVERED.
        toBob.send(OutgoingAcknowledgement("ACK", received.messageId))
        assertEquals("DELIVERED", toAlice.next("STATUS", IncomingWsMessage::class.java).status)
        toBob.send(OutgoingReadReceipt("READ_RECEIPT", alice.userId, listOf(received.messageId!!)))
        assertEquals(listOf(received.messageId), toAlice.next("READ_RECEIPT", IncomingWsMessage::class.java).messageIds)
        toBob.send(mapOf("type" to "TYPING", "to" to alice.userId, "typing" to true))
        val tracker = TypingTracker()
        // Received at time 1000, the typing entry expires at 7000, and the tracker fills in bob's
        // PIN.
        tracker.receive(toAlice.next("TYPING", IncomingTypingFrame::class.java), 1_000)
        assertEquals(listOf(TypingActor(bob.userId, bob.pin, null, 7_000)), tracker.flow.value)

        // a group: bob accepts the invitation (alice is told), then a group message reaches him
        alice.use()
        // Creating the group invites bob by his PIN.
        val groupId = api.createGroup(CreateGroupRequestBody("Climbing", "", alice.pin, listOf(bob.pin))).body()!!.group_id
        bob.use()
        assertTrue(api.respondToGroupRequest(groupId, RespondToGroupRequestBody("accept", bob.pin)).isSuccessful)
        assertEquals(bob.userId, toAlice.next("GROUP_MEMBER_JOINED", JsonObject::class.java).get("memberId").asString)
        // A group message is addressed to the group id instead of a user id.
        toAlice.send(mapOf("to" to groupId, "messageId" to "g-1", "payload" to "GROUP_MESSAGE::{}", "sentAt" to 1L))
        val group = toBob.next("GROUP_MESSAGE", IncomingWsMessage::class.java)
        // The relayed frame carries the sender's user id, with the group id in from.
        assertEquals(Triple(alice.userId, groupId, "GROUP_MESSAGE::{}"), Triple(group.senderId, group.from, group.payload))

        toBob.ws.close(1000, null)
        // The match skips any earlier online frames and waits for bob's offline one.
        val gone = toAlice.next("PRESENCE", IncomingPresenceMessage::class.java) { it.get("online").asBoolean.not() }
        // lastSeen must fall within the last minute.
        assertTrue(gone.lastSeen!! > System.currentTimeMillis() - 60_000)
        toAlice.ws.close(1000, null)
        prefs.setJwtToken(null)
        // Without a token the handshake fails, and its response status is 401.
        assertEquals(401, Socket().awaitOpen().failure?.code)
    }

    @Test
    fun communitiesLetMembersJoinLinkedGroupsAndVerifiedReportsNeedTheOpening() = runBlocking<Unit> {
        val alice = signUp()
        val bob = signUp().apply { use() }
        val toBob = Socket().awaitOpen()
        alice.use()
        // The community is created with bob invited.
        val community = api.createCommunity(CommunityEditBody("Crag", "", listOf(bob.pin))).body()!!
        val groupId = api.createGroup(CreateGroupRequestBody("Bouldering", "", alice.pin, emptyList())).body()!!.group_id
        // The new group is the only one eligible to link.
        assertEquals(listOf(groupId), api.getEligibleCommunityGroups(community.id).body()!!.groups!!.map { it.id })
        assertTrue(api.linkCommunityGroup(community.id, CommunityGroupBody(groupId)).isSuccessful)
        bob.use()
        // Bob's join is refused with 403 until he accepts the invitation.
        assertEquals(403, api.joinCommunityGroup(community.id, groupId).code()) // invited, not yet a member
        assertTrue(api.respondCommunity(community.id, CommunityAcceptBody(true)).isSuccessful)
        assertTrue(api.joinCommunityGroup(community.id, groupId).isSuccessful)
        val details = api.getCommunity(community.id).body()!!
        assertEquals(listOf("admin", "member"), details.members.map { it.role })
        // The linked group shows 2 members.
        assertEquals(CommunityGroupDto(groupId, "Bouldering", 2, true), details.groups.single())

        // a verified report: bob's receipt proves the message only with alice's opening
        val messageId = UUID.randomUUID().toString()
        // Gives the commitment that travels with the message and the opening that only the sender
        // keeps.
        val outgoing = MessageReporting.create(messageId, messageId, 0L, null, "meet at 6")!!
        alice.use()
        val toAlice = Socket().awaitOpen()
        // The server turns the commitment into a reportReceipt on the frame bob receives.
        toAlice.send(mapOf("to" to bob.userId, "messageId" to messageId, "payload" to "x", "sentAt" to 1L,
            "reportCommitment" to outgoing.commitment))
        val receipt = toBob.next("MESSAGE", JsonObject::class.java).get("reportReceipt").asString
        bob.use()
        suspend fun report(opening: String) = api.reportVerifiedMessage(gson.toJson(VerifiedChatReportBody(messageId, "spam",
            messageId, 0L, "meet at 6", opening, receipt)).toRequestBody("application/json".toMediaType()))
        // A report with the wrong opening is refused with 422; only alice's real opening is
        // accepted.
        assertEquals(422, report("0".repeat(64)).code())
        assertEquals(messageId, report(outgoing.opening).body()!!.id)
        assertTrue(api.verifiedReportStatus(messageId).isSuccessful)
        toBob.ws.close(1000, null)
        toAlice.ws.close(1000, null)
    }
}
