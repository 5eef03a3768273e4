package com.zenrovex.letstalkh.data.repository

import android.content.Context
import android.net.Uri
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.filter
import com.zenrovex.letstalkh.data.AttachmentCaption
import com.zenrovex.letstalkh.data.ContactIdentitySharing
import com.zenrovex.letstalkh.data.FadeSettingPayload
import com.zenrovex.letstalkh.data.IdentityField
import com.zenrovex.letstalkh.data.IdentityShareProtocol
import com.zenrovex.letstalkh.data.IdentityShareUpdate
import com.zenrovex.letstalkh.data.LocationUpdate
import com.zenrovex.letstalkh.data.MediaCaptionEdit
import com.zenrovex.letstalkh.data.MessageDeletion
import com.zenrovex.letstalkh.data.MessageEditPayload
import com.zenrovex.letstalkh.data.MessageReactionPayload
import com.zenrovex.letstalkh.data.MessageReactions
import com.zenrovex.letstalkh.data.MessageWithdrawal
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.group.GroupMessageReceiptEntity
import com.zenrovex.letstalkh.data.network.BlockContactBody
import com.zenrovex.letstalkh.data.network.ChatReportBody
import com.zenrovex.letstalkh.media.EncryptedVideoSource
import com.zenrovex.letstalkh.security.ChatCapturePolicy
import com.zenrovex.letstalkh.security.MessageReportPreview
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.call.AuthenticatedGroupCallSignal
import com.zenrovex.letstalkh.call.CallHistoryRepository
import com.zenrovex.letstalkh.call.CallSignalSendQueue
import com.zenrovex.letstalkh.call.GroupCallPolicy
import com.zenrovex.letstalkh.call.GroupCallSignal
import com.zenrovex.letstalkh.call.MissedCallEvent
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.crypto.db.SessionEntity
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistributionMessage
import com.zenrovex.letstalkh.crypto.group.SenderKeyEnvelope
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyEntity
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.ratchet.EncryptedPacket
import com.zenrovex.letstalkh.crypto.ratchet.MissingRatchetSession
import com.zenrovex.letstalkh.crypto.ratchet.RatchetAuthenticationException
import com.zenrovex.letstalkh.crypto.ratchet.RatchetGapException
import com.zenrovex.letstalkh.crypto.ratchet.RatchetState
import com.zenrovex.letstalkh.crypto.ratchet.SessionRepair
import com.zenrovex.letstalkh.crypto.ratchet.X3DHHeader
import com.zenrovex.letstalkh.crypto.ratchet.receive
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.status.StatusProtocol
import com.zenrovex.letstalkh.data.status.StatusReply
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.di.MediaUploadClient
import com.zenrovex.letstalkh.media.LocalMessageTranslator
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.service.MessageNotificationManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

const val MEDIA_PREFIX = "letstalkh-media-v1:"

fun String.decodeHex(): ByteArray {
    // Odd length fails this `check`; a non-hex pair fails in `toInt(16)`.
    check(length % 2 == 0) { "Hex string must have an even length" }
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

/**
 * Longer keys keep their first 32 bytes. Shorter ones repeat cyclically; for example, a 20-byte
 * key fills bytes 20..31 with its bytes 0..11.
 */
fun ensure32Bytes(keyBytes: ByteArray): ByteArray {
    if (keyBytes.size == 32) return keyBytes
    val result = ByteArray(32)
    val min = minOf(keyBytes.size, 32)
    System.arraycopy(keyBytes, 0, result, 0, min)
    if (min > 0 && min < 32) {
        for (i in min until 32) {
            result[i] = keyBytes[i % min]
        }
    } else if (min == 0) {
        // Fallback for completely empty keys to avoid zero-fill
        System.arraycopy(
            "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90".decodeHex(),
            0,
            result,
            0,
            32,
        )
    }
    return result
}

/**
 * The app's messaging core: one WebSocket to the relay (`api/v1/ws`), 1:1 messages through X3DH and
 * a double ratchet per peer, group messages through sender keys, and the local message store.
 */
@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val databaseHolder: DatabaseHolder,
    internal val doubleRatchet: DoubleRatchet,
    internal val api: LetsTalkhApi,
    internal val groupRepository: dagger.Lazy<GroupRepository>,
    internal val callHistory: CallHistoryRepository,
    @MediaUploadClient internal val mediaApi: LetsTalkhApi,
    @MediaUploadClient internal val mediaClient: OkHttpClient,
    internal val x3dhKeyAgreement: X3DHKeyAgreement,
    internal val preKeyGenerator: PreKeyGenerator,
    internal val securePreferences: SecurePreferences,
    internal val lazySodium: LazySodiumAndroid,
    internal val messageNotificationManager: MessageNotificationManager,
    internal val senderKeyProtocol: SenderKeyProtocol,
    internal val senderKeyDistribution: SenderKeyDistribution,
    internal val groupKeyRotationManager: GroupKeyRotationManager,
    internal val talkAndFlipEngine: TalkAndFlipEngine,
    internal val localTranslator: LocalMessageTranslator,
    internal val identityRepair: IdentityRepairCoordinator,
    internal val ioScope: CoroutineScope,
    internal val statuses: Provider<StatusRepository>,
) {
    // The database opens after sign-in, so the DAOs are read on each use.
    internal val messageDao: MessageDao get() = databaseHolder.messageDao()
    internal val contactDao: ContactDao get() = databaseHolder.contactDao()
    internal val gson = Gson()

    @Volatile internal var webSocket: WebSocket? = null
    internal val isConnected = AtomicBoolean(false)
    internal val suppressReconnect = AtomicBoolean(false)
    private val connecting = AtomicBoolean(false)
    private val connectedState = MutableStateFlow(false)
    private var reconnectJob: Job? = null
    private var reconnectDelayMs = 1_000L
    internal val groupSendMutexes: MutableMap<String, Mutex> = ConcurrentHashMap()
    internal val activeMediaPreparations: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val typingTracker = TypingTracker()
    internal val presenceTracker = PresenceTracker()
    private val sessionMutex = Mutex()
    private val backgroundSync = AtomicBoolean(false)

    val presenceByPeerId: StateFlow<Map<String, PeerPresence>> = presenceTracker.flow
    val typingActors: StateFlow<List<TypingActor>> = typingTracker.flow
    val connectionState: StateFlow<Boolean> = connectedState

    private val _incomingCallSignals = MutableSharedFlow<IncomingCallSignal>(extraBufferCapacity = 64)
    val incomingCallSignals: SharedFlow<IncomingCallSignal> = _incomingCallSignals.asSharedFlow()
    private val _groupCallSignals = MutableSharedFlow<AuthenticatedGroupCallSignal>(extraBufferCapacity = 64)
    val groupCallSignals: Flow<AuthenticatedGroupCallSignal> = _groupCallSignals.asSharedFlow()

    // Frames are handled one at a time, in arrival order.
    private val inbound = Channel<String>(Channel.UNLIMITED)

    init {
        ioScope.launch { for (frame in inbound) runCatching { handleFrame(frame) }.onFailure { Log.e(TAG, "frame failed", it) } }
    }

    // ---------------------------------------------------------------------------------------------
    // Connection

    /** Opens the socket unless one is open or opening; the bearer comes from the media client's AuthInterceptor. */
    fun connect() {
        suppressReconnect.set(false)
        if (isConnected.get() || !connecting.compareAndSet(false, true)) return
        if (securePreferences.getJwtToken().isNullOrBlank()) {
            connecting.set(false)
            return
        }
        val url = BuildConfig.API_BASE_URL.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/api/v1/ws"
        val client = mediaClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), Listener())
    }

    /** Closes the socket and keeps it closed until [connect] is called again. */
    fun disconnect() {
        suppressReconnect.set(true)
        reconnectJob?.cancel()
        val socket = webSocket
        webSocket = null
        isConnected.set(false)
        connecting.set(false)
        connectedState.value = false
        socket?.close(1000, null)
        presenceTracker.clear()
        typingTracker.clear()
    }

    fun enableBackgroundSync() {
        backgroundSync.set(true)
        connect()
    }

    fun disableBackgroundSync() {
        backgroundSync.set(false)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (this@ChatRepository.webSocket !== webSocket) return
            isConnected.set(true)
            connecting.set(false)
            connectedState.value = true
            reconnectDelayMs = 1_000L
            ioScope.launch { runCatching { dispatchDueScheduledMessages() } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this@ChatRepository.webSocket === webSocket) inbound.trySend(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "socket failed: ${t.message} (${response?.code})")
            dropped(webSocket)
        }
    }

    private fun dropped(socket: WebSocket) {
        if (webSocket !== socket) return
        webSocket = null
        isConnected.set(false)
        connecting.set(false)
        connectedState.value = false
        if (suppressReconnect.get()) return
        val wait = reconnectDelayMs
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(30_000L)
        reconnectJob?.cancel()
        reconnectJob = ioScope.launch { reconnectAfterDelay(wait) }
    }

    /** Connects if needed and waits up to [timeoutMs] for the socket to open. */
    internal suspend fun awaitConnection(timeoutMs: Long = 10_000L): WebSocket? {
        if (!isConnected.get()) connect()
        withTimeoutOrNull(timeoutMs) { connectedState.first { it } }
        return webSocket?.takeIf { isConnected.get() }
    }

    private fun sendFrame(frame: Any): Boolean = webSocket?.send(gson.toJson(frame)) == true

    // ---------------------------------------------------------------------------------------------
    // Identity and sessions

    private fun ownUserId(): String = securePreferences.getUserId().orEmpty()
    private fun ownPin(): String = securePreferences.getPin().orEmpty()
    private fun ownIdentityHex(): String = securePreferences.getIdentityPublicKeyHex().orEmpty().lowercase()

    internal fun ownReceiptAliases(): Set<String> = setOf(ownUserId(), ownPin()).filter { it.isNotBlank() }.toSet()

    private fun ownIdentityX25519(): DhKeyPair {
        val publicHex = securePreferences.getIdentityPublicKeyHex() ?: error("No identity key")
        val secretHex = securePreferences.getIdentityPrivateKeyHex() ?: error("No identity key")
        return DhKeyPair(
            x3dhKeyAgreement.ed25519PkToX25519(publicHex.decodeHex()),
            x3dhKeyAgreement.ed25519SkToX25519(secretHex.decodeHex()),
        )
    }

    /** The contact a thread id names, by PIN or user id. */
    internal suspend fun contactFor(peerId: String): ContactEntity? =
        (contactDao.getContactByPin(peerId) ?: contactDao.getContactByUserId(peerId))
            ?.also { userIds[it.pin] = it.userId }

    // PIN to user id of the contacts looked up so far (typing frames go to a user id).
    private val userIds = ConcurrentHashMap<String, String>()

    /** Every id the thread of [peerId] is stored under: the PIN and the user id of the contact, or a group id. */
    suspend fun threadAliases(peerId: String): List<String> {
        val pin = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = peerId }
        val userId = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = peerId }
        resolvePeerIds(peerId, pin, userId)
        return listOf(peerId, pin.element, userId.element).filter { it.isNotBlank() }.distinct()
    }

    /** The X3DH responder: our signed and one-time pre-keys with the initiator's identity and ephemeral keys. */
    internal suspend fun bootstrapResponderState(header: X3DHHeader): RatchetState {
        val signedPreKey = preKeyGenerator.getAndDecryptSignedPreKey() ?: error("No signed pre-key")
        val oneTime = header.usedOneTimePreKeyId?.let { preKeyGenerator.getAndDecryptOneTimePreKey(it) }
        val root = x3dhKeyAgreement.respond(
            ownIdentityX25519(), signedPreKey, oneTime,
            x3dhKeyAgreement.ed25519PkToX25519(header.senderIdentityKeyHex.decodeHex()),
            header.ephemeralPublicKeyHex.decodeHex(),
        )
        return try {
            doubleRatchet.initResponder(root, signedPreKey)
        } finally {
            root.fill(0)
        }
    }

    /** A new initiator session with [contact]: its verified pre-key bundle, X3DH, and the ratchet. */
    private suspend fun initiateSession(contact: ContactEntity): RatchetState {
        val bundle = api.fetchPreKeyBundle(contact.userId).body() ?: error("No pre-key bundle for ${contact.pin}")
        val verified = PreKeyTrust.verify(bundle, contact.userId, contact.publicKeyHex.takeIf { it.isNotBlank() }) { signature, message, key ->
            lazySodium.cryptoSignVerifyDetached(signature, message, message.size, key)
        }
        val result = x3dhKeyAgreement.initiate(
            ownIdentityX25519(),
            x3dhKeyAgreement.ed25519PkToX25519(verified.identity),
            verified.signedPreKey,
            verified.oneTimePreKey,
            bundle.one_time_prekey?.key_id,
        )
        return try {
            doubleRatchet.initInitiator(result.rootKey, verified.signedPreKey).copy(
                pendingX3dhHeader = X3DHHeader(ownIdentityHex(), lazySodium.toHexStr(result.ephemeralPublicKey).lowercase(), result.usedOneTimePreKeyId)
            )
        } finally {
            result.destroy()
        }
    }

    private suspend fun loadSession(contact: ContactEntity): RatchetState? =
        databaseHolder.sessionDao().findPeerSession(contact.userId, listOf(contact.userId, contact.pin))
            ?.let { RatchetState.deserialize(it.ratchetState) }

    private suspend fun saveSession(peerUserId: String, identityHex: String, state: RatchetState) {
        val now = System.currentTimeMillis()
        databaseHolder.sessionDao().upsertSessions(listOf(SessionEntity(peerUserId, state.serialize(), identityHex.decodeHex(), now, now)))
    }

    /** Encrypts [plaintext] for [contact] and advances its stored session. */
    private suspend fun encryptFor(contact: ContactEntity, plaintext: String): EncryptedPacket = sessionMutex.withLock {
        val state = loadSession(contact)?.takeIf { it.sendChainKey != null } ?: initiateSession(contact)
        val (next, packet) = doubleRatchet.encrypt(state, plaintext.toByteArray(Charsets.UTF_8))
        saveSession(contact.userId, contact.publicKeyHex, next)
        packet
    }

    /** Asks the peer to restart the session whose sending chain we hold; true once the request went out. */
    suspend fun requestSessionRepair(peerId: String): Boolean {
        val contact = contactFor(peerId) ?: return false
        val chain = loadSession(contact)?.recvRatchetPublicKey?.let { lazySodium.toHexStr(it).lowercase() } ?: return false
        repairSentAt.remove(contact.userId)
        return sendRepairRequest(contact.userId, chain)
    }

    private val repairSentAt = ConcurrentHashMap<String, Long>()

    /**
     * A signed, unencrypted request that the peer restart the session whose sending chain is
     * [chain] (SessionRepair): at most one per peer every SessionRepair.INTERVAL_MS.
     */
    private suspend fun sendRepairRequest(peerUserId: String, chain: String): Boolean {
        val now = System.currentTimeMillis()
        val last = repairSentAt[peerUserId]
        if (last != null && now - last < SessionRepair.INTERVAL_MS) return false
        val secret = securePreferences.getIdentityPrivateKeyHex()?.decodeHex() ?: return false
        val request = SessionRepair.create(lazySodium, ownUserId(), peerUserId, chain, secret, now) ?: return false
        val socket = awaitConnection(5_000) ?: return false
        repairSentAt[peerUserId] = now
        return socket.send(gson.toJson(OutgoingRepairRequest(peerUserId, SessionRepair.newControlId(),
            SessionRepair.REQUEST_PREFIX + gson.toJson(request), now, now + SessionRepair.INTERVAL_MS)))
    }

    /** A verified request for our current sending chain: a fresh X3DH session, confirmed through it. */
    private suspend fun answerRepairRequest(contact: ContactEntity, payload: String) {
        val request = runCatching { gson.fromJson(payload.removePrefix(SessionRepair.REQUEST_PREFIX), SessionRepair.Request::class.java) }.getOrNull() ?: return
        val identity = contact.publicKeyHex.takeIf { it.length == 64 }?.decodeHex() ?: return
        if (!SessionRepair.verify(lazySodium, contact.userId, ownUserId(), request, identity, System.currentTimeMillis())) return
        val renewed = sessionMutex.withLock {
            val current = loadSession(contact) ?: return@withLock false
            if (!SessionRepair.matchesCurrentChain(lazySodium, current, request)) return@withLock false
            saveSession(contact.userId, contact.publicKeyHex, initiateSession(contact))
            true
        }
        if (renewed) sendMessage(peerId = contact.userId, text = "", payloadKind = "SESSION_REPAIR", storedPayload = SessionRepair.CONFIRMATION)
    }

    // ---------------------------------------------------------------------------------------------
    // Sending 1:1

    /**
     * Sends [text] to [peerId] (a PIN or user id) through the peer's ratchet session. The row is
     * stored first (SENDING) unless [payloadKind] is a call signal; the relay's STATUS frames move it
     * on. [storedPayload] replaces the wire plaintext (controls), [senderControlId] is the message id
     * to use (a control's, or one the caller chose), [expiresAt] an absolute expiry, and [onQueued] runs once the socket took the frame.
     */
    fun sendMessage(
        peerId: String,
        peerPublicKeyHex: String = "",
        text: String,
        disappearTimerMs: Long? = null,
        payloadKind: String = "TEXT",
        replyToId: String? = null,
        forwardedFrom: String? = null,
        storedPayload: String? = null,
        senderControlId: String? = null,
        expiresAt: Long? = null,
        onQueued: (() -> Unit)? = null,
    ): Job = ioScope.launch {
        val messageId = senderControlId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val duration = com.zenrovex.letstalkh.data.MessagePrivacy.validDuration(disappearTimerMs)
        val expiry = expiresAt ?: com.zenrovex.letstalkh.data.MessagePrivacy.sessionExpiry(now, duration, securePreferences.getFadeEndsAt(peerId))
        val stored = payloadKind != "CALL_SIGNAL" && storedPayload == null
        if (stored) {
            messageDao.insertMessage(
                MessageEntity(
                    messageId = messageId, peerId = peerId, content = text, timestamp = now, isSentByMe = true,
                    status = "SENDING", type = payloadKind, replyToId = replyToId, disappearAfterMs = duration,
                    expiresAtTimestamp = expiry, forwardedFrom = forwardedFrom,
                )
            )
        }
        // A text carries a report commitment beside the packet and its opening inside (MessageReporting).
        val report = if (storedPayload == null) outgoingReportProof(payloadKind, text, messageId, expiry) else null
        val wire = storedPayload ?: gson.toJson(
            TextMessagePayload(text, payloadKind, replyToId, forwardedFrom, duration, expiry, 0, report?.opening)
        )
        val sent = runCatching { deliver(peerId, peerPublicKeyHex, messageId, wire, now, expiry, report?.commitment) }
            .onFailure { Log.w(TAG, "send $messageId failed: ${it.message}") }
            .getOrDefault(false)
        if (sent) onQueued?.invoke()
        if (stored && !sent) messageDao.updateMessageStatus(messageId, "FAILED")
    }

    /** Encrypts [plaintext] for the peer and hands the frame to the socket; true once the socket took it. */
    private suspend fun deliver(
        peerId: String,
        peerPublicKeyHex: String,
        messageId: String,
        plaintext: String,
        sentAt: Long,
        expiresAt: Long?,
        reportCommitment: String? = null,
    ): Boolean {
        // The notes chat stays on the phone: its note is saved, not sent.
        if (peerId == "letsnote") return true.also { messageDao.updateMessageStatus(messageId, "SENT") }
        // A group chat's stored message (the chat screen sends a group's texts and attachments here) goes under our sender key.
        if (databaseHolder.groupDao().getGroupById(peerId) != null) {
            val row = messageDao.getMessageById(messageId)?.takeIf { it.type != "EPHEMERAL_CONTROL" } ?: return false
            SendGroupMessageBlock(messageId, this, peerId, row.type, row.disappearAfterMs, row.expiresAtTimestamp, row.content, row.replyToId, row.forwardedFrom, null).run(ioScope)
            return messageDao.getMessageStatus(messageId) != "FAILED"
        }
        val known = contactFor(peerId)
        val contact = known ?: ContactEntity(pin = peerId, userId = peerId, publicKeyHex = peerPublicKeyHex, displayName = peerId)
        val socket = awaitConnection() ?: return false
        val packet = encryptFor(contact, plaintext)
        return socket.send(gson.toJson(OutgoingRatchetPayload(contact.userId, messageId, packet, sentAt, expiresAt, reportCommitment)))
    }

    /** Sends a stored outgoing message again under its id. */
    fun retryMessage(messageId: String): Job = ioScope.launch {
        val message = messageDao.getMessageById(messageId) ?: return@launch
        messageDao.updateMessageStatus(messageId, "SENDING")
        val wire = gson.toJson(
            TextMessagePayload(message.content, message.type, message.replyToId, message.forwardedFrom, message.disappearAfterMs, message.expiresAtTimestamp, 0, null)
        )
        val sent = runCatching { deliver(message.peerId, "", messageId, wire, System.currentTimeMillis(), message.expiresAtTimestamp) }.getOrDefault(false)
        if (!sent) messageDao.updateMessageStatus(messageId, "FAILED")
    }

    /** Sends every due outbox row (controls, scheduled messages); rows that fail stay for the next pass. */
    suspend fun dispatchDueScheduledMessages() {
        if (!databaseHolder.isInitialized()) return
        // One pass at a time: two passes would both read and send the same due rows.
        dispatchMutex.withLock { dispatchDue() }
        // The next row to fall due (a future message, a control's retry) gets a pass of its own; rows still due retry in 15 s.
        val next = messageDao.getNextScheduledAt() ?: return
        val now = System.currentTimeMillis()
        val at = if (next > now) next else now + 15_000L
        if (dispatchAt in now + 1..at) return
        dispatchAt = at
        ioScope.launch { dispatchAfterDelay(at - now) }
    }

    private val dispatchMutex = Mutex()
    @Volatile private var dispatchAt = 0L

    private suspend fun dispatchDue() {
        val due = messageDao.getDueScheduledMessages(System.currentTimeMillis())
        for (message in due) {
            val controlType = message.content.substringBefore("::", "")
            val identityShare = message.content.startsWith(IdentityShareProtocol.QUEUE_PREFIX)
            val isControl = message.type == "EPHEMERAL_CONTROL" || identityShare || message.type == "GROUP_RECEIPT"
            val wire = if (isControl) message.content else gson.toJson(
                TextMessagePayload(message.content, message.type, message.replyToId, message.forwardedFrom, message.disappearAfterMs, message.expiresAtTimestamp, 0, null)
            )
            val group = databaseHolder.groupDao().getGroupById(message.peerId) != null
            if (!isControl) {
                // A due message leaves the schedule first, so the relay's STATUS frames are not overwritten.
                messageDao.markScheduledDispatched(message.messageId)
                if (group) {
                    SendGroupMessageBlock(message.messageId, this, message.peerId, message.type, message.disappearAfterMs,
                        message.expiresAtTimestamp, message.content, message.replyToId, message.forwardedFrom, null).run(ioScope)
                } else if (message.content.startsWith("LOCAL_MEDIA::")) {
                    retryMediaMessage(message.messageId).join()
                } else {
                    val sent = runCatching {
                        deliver(message.peerId, "", message.messageId, wire, System.currentTimeMillis(), message.expiresAtTimestamp)
                    }.getOrDefault(false)
                    if (!sent) messageDao.updateMessageStatus(message.messageId, "FAILED")
                }
                continue
            }
            val sent = runCatching {
                deliver(message.peerId, "", message.messageId, wire, System.currentTimeMillis(), message.expiresAtTimestamp)
            }.getOrDefault(false)
            if (sent) dispatchScheduledMessage(identityShare, controlType, message)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Receiving

    private suspend fun handleFrame(text: String) {
        val json = JsonParser.parseString(text).asJsonObject
        val type = json.str("type") ?: "MESSAGE"
        // A blocked contact's messages are ignored here (ACKed, not filed).
        if (type in setOf("MESSAGE", "GROUP_MESSAGE") && listOfNotNull(json.str("senderId"), json.str("senderPin")).any(securePreferences::isBlocked)) return ack(json.str("messageId"))
        when (type) {
            "MESSAGE" -> {
                // A packet that cannot be decrypted now never will be: it is dropped (and ACKed) too.
                runCatching { receiveDirect(json) }.onFailure { Log.w(TAG, "message dropped: ${it.message}") }
                ack(json.str("messageId"))
            }
            "GROUP_MESSAGE" -> {
                runCatching { receiveGroup(json) }.onFailure { Log.w(TAG, "group message dropped: ${it.message}") }
                ack(json.str("messageId"))
            }
            "STATUS" -> {
                val frame = gson.fromJson(json, IncomingWsMessage::class.java)
                val id = frame.messageId
                if (id != null && databaseHolder.isInitialized()) {
                    when (frame.status) {
                        "FAILED" -> if (messageDao.getMessageStatus(id) in setOf("SENDING", "SENT", "QUEUED")) messageDao.updateMessageStatus(id, "FAILED")
                        null -> Unit
                        else -> messageDao.updateMessageStatusIfHigher(id, frame.status)
                    }
                    // A control kept for retries (identity shares, status controls) is done once delivered.
                    if (frame.status == "DELIVERED" && messageDao.getMessageById(id)?.type == "EPHEMERAL_CONTROL") {
                        messageDao.cancelScheduledMessage(id)
                    }
                }
                if (frame.status == "DELIVERED") ack(id)
            }
            "READ_RECEIPT" -> {
                val frame = gson.fromJson(json, IncomingWsMessage::class.java)
                val reader = frame.from ?: frame.senderId
                frame.messageIds.orEmpty().forEach { id ->
                    val message = messageDao.getMessageById(id) ?: return@forEach
                    // A group message is read per member (GroupMessageReceipts); a 1:1 message is simply READ.
                    val applied = reader != null && message.isSentByMe && databaseHolder.groupDao().getGroupById(message.peerId) != null &&
                        com.zenrovex.letstalkh.data.group.GroupMessageReceipts(databaseHolder.getDatabase()).apply(
                            id, message.peerId, reader, null, System.currentTimeMillis(),
                            databaseHolder.groupDao().getMembers(message.peerId), ownReceiptAliases(),
                        )
                    if (!applied && databaseHolder.groupDao().getGroupById(message.peerId) == null) messageDao.updateMessageStatusIfHigher(id, "READ")
                }
                ack(frame.messageId)
            }
            "TYPING" -> {
                typingTracker.receive(gson.fromJson(json, IncomingTypingFrame::class.java), SystemClock.elapsedRealtime())
                ioScope.launch { watchTypingExpiry(typingTracker.flow.value) }
            }
            "PRESENCE" -> {
                val frame = gson.fromJson(json, IncomingPresenceMessage::class.java)
                val userId = frame.userId ?: return
                presenceTracker.live(PeerPresence(userId, frame.pin.orEmpty(), frame.online == true, frame.lastSeen ?: 0L, frame.mediaVersion ?: 1))
                if (frame.online != true) typingTracker.removeSender(userId, frame.pin)
            }
            "GROUP_MEMBER_JOINED", "GROUP_MEMBER_REMOVED" -> {
                val notice = gson.fromJson(json, GroupMembershipNotice::class.java)
                val groupId = notice.groupId
                if (groupId != null && notice.messageId != null) {
                    val removed = type == "GROUP_MEMBER_REMOVED"
                    val label = if (removed) "You were removed from ${notice.groupName.orEmpty()}" else "${notice.memberName ?: "A member"} joined"
                    groupRepository.get().recordMembershipNotice(
                        MessageEntity(notice.messageId, groupId, label, notice.sentAt, false, "DELIVERED", type), notice.groupName
                    )
                    if (!removed) runCatching { groupRepository.get().fetchGroupInfo(groupId) }
                }
                ack(notice.messageId)
            }
            "ERROR" -> json.str("messageId")?.let { messageDao.updateMessageStatus(it, "FAILED") }
        }
    }

    private fun ack(messageId: String?) {
        if (messageId != null) sendFrame(OutgoingAcknowledgement("ACK", messageId))
    }

    private suspend fun receiveDirect(json: JsonObject) {
        val frame = gson.fromJson(json, IncomingRatchetPayload::class.java)
        val messageId = frame.messageId ?: return
        val senderId = frame.senderId ?: return
        val senderPin = json.str("senderPin")
        val contact = contactDao.getContactByUserId(senderId) ?: senderPin?.let { contactDao.getContactByPin(it) }
        val repair = json.str("payload")?.takeIf { it.startsWith(SessionRepair.REQUEST_PREFIX) }
        if (repair != null && contact != null) return answerRepairRequest(contact, repair)
        val packet = frame.packet ?: return
        if (messageDao.getMessageById(messageId) != null) return // a redelivery of a stored message
        val plaintext = try { sessionMutex.withLock {
            val existing = databaseHolder.sessionDao().findPeerSession(senderId, listOfNotNull(senderId, senderPin, contact?.pin))
                ?.let { RatchetState.deserialize(it.ratchetState) }
            val incoming = doubleRatchet.receive(existing, packet, ownIdentityHex()) { header ->
                val pinned = contact?.publicKeyHex
                if (!pinned.isNullOrBlank() && !pinned.equals(header.senderIdentityKeyHex, ignoreCase = true)) {
                    error("Peer identity changed")
                }
                bootstrapResponder(header)
            }
            val identity = contact?.publicKeyHex?.takeIf { it.isNotBlank() }
                ?: packet.header.x3dhHeader?.senderIdentityKeyHex ?: ""
            if (incoming.save) saveSession(senderId, identity, incoming.state)
            String(incoming.plaintext, Charsets.UTF_8)
        } } catch (e: Exception) {
            if (e is MissingRatchetSession || e is RatchetAuthenticationException || e is RatchetGapException) {
                sendRepairRequest(senderId, packet.header.ratchetPublicKey)
            }
            throw e
        }
        if (plaintext == SessionRepair.CONFIRMATION) return
        val threadId = contact?.pin ?: senderPin ?: senderId
        storeIncoming(threadId, senderId, messageId, plaintext, frame.sentAt ?: System.currentTimeMillis(), contact, frame.reportReceipt)
    }

    /** Stores or applies one decrypted 1:1 plaintext. */
    private suspend fun storeIncoming(threadId: String, senderId: String, messageId: String, plaintext: String, sentAt: Long, contact: ContactEntity?, reportReceipt: String? = null) {
        when {
            plaintext.startsWith("CALL_SIGNAL::") -> {
                val payload = runCatching { gson.fromJson(plaintext.removePrefix("CALL_SIGNAL::"), CallSignalPayload::class.java) }.getOrNull() ?: return
                _incomingCallSignals.tryEmit(IncomingCallSignal("CALL_SIGNAL", senderId, payload, threadAliases(threadId), contact?.displayName?.ifBlank { contact.pin }))
                return
            }
            plaintext.startsWith("SKDM::") -> {
                val skdm = runCatching { senderKeyDistribution.deserialize(plaintext.removePrefix("SKDM::")) }.getOrNull() ?: return
                if (skdm.senderId != senderId) return
                databaseHolder.groupSenderKeyDao().insert(
                    GroupSenderKeyEntity(
                        groupId = skdm.groupId, senderId = skdm.senderId, chainKey = skdm.chainKeyHex.decodeHex(),
                        currentIndex = skdm.chainIndex, signingPublicKey = skdm.signingPublicKeyHex.decodeHex(),
                        isOwnKey = false, createdAt = System.currentTimeMillis(),
                    )
                )
                return
            }
            plaintext.startsWith("GROUP_CALL_SIGNAL::") -> {
                val wire = runCatching { gson.fromJson(plaintext.removePrefix("GROUP_CALL_SIGNAL::"), com.zenrovex.letstalkh.call.GroupCallWire::class.java) }.getOrNull()
                val signal = wire?.signal ?: return
                _groupCallSignals.tryEmit(AuthenticatedGroupCallSignal(wire.groupId ?: "", senderId, signal, wire.privateConference))
                return
            }
        }
        if (applyControl(threadId, senderId, messageId, plaintext)) return
        val payload = mediaAsText(plaintext) ?: runCatching { gson.fromJson(plaintext, TextMessagePayload::class.java) }.getOrNull()
            ?.takeIf { it.text != null && it.type != null }
        val (content, type) = if (payload != null) payload.text to payload.type else plaintext to "TEXT"
        // A verified report proof lets this message be reported with evidence the server can check.
        val proof = payload?.let {
            com.zenrovex.letstalkh.security.MessageReporting.receive(reportReceipt, it.reportOpening, messageId, messageId, 0L,
                it.expiresAtTimestamp, it.text, senderId, ownUserId(), null)
        }
        val entity = MessageEntity(
            messageId = messageId, peerId = threadId, content = content, timestamp = sentAt, isSentByMe = false,
            status = "DELIVERED", type = type, replyToId = payload?.replyToId, disappearAfterMs = payload?.disappearAfterMs,
            expiresAtTimestamp = payload?.expiresAtTimestamp, forwardedFrom = payload?.forwardedFrom,
            reportProof = proof?.let { gson.toJson(it) },
        )
        messageDao.insertMessage(entity)
        // A reply's reaction shows by its sender among the viewers of our status (StatusViewer.reaction).
        if (type == "STATUS_REPLY") com.zenrovex.letstalkh.data.status.StatusProtocol.decodeReply(content)?.takeIf { it.reaction != null }?.let {
            runCatching { com.zenrovex.letstalkh.data.status.StatusEventStore(databaseHolder.getDatabase()).record(it.statusId, senderId, reaction = it.reaction) }
        }
        if (type in setOf("TEXT", "MEDIA", "AUDIO", "LOCATION", "GHOST_TEXT", "GHOST_MEDIA", "STATUS_REPLY") && !securePreferences.isChatMuted(threadId)) {
            runCatching {
                messageNotificationManager.showMessageNotification(threadId, contact?.displayName?.ifBlank { null } ?: threadId, notificationText(type, content), actionableMessageId = messageId)
            }
        }
    }

    /** Applies a control from the peer (reaction, edit, unsend, settings, status events); false for a message. */
    private suspend fun applyControl(threadId: String, senderId: String, messageId: String, plaintext: String): Boolean {
        val kind = plaintext.substringBefore("::", "")
        val body = plaintext.substringAfter("::", "")
        val now = System.currentTimeMillis()
        val aliases = threadAliases(threadId).toSet() + senderId
        suspend fun target(id: String) = messageDao.getMessageById(id)?.takeIf { it.peerId in aliases }
        when (kind) {
            "REACTION" -> {
                val p = gson.fromJson(body, MessageReactionPayload::class.java)
                if (target(p.messageId) != null && (p.emoji == null || MessageReactions.valid(p.emoji))) {
                    messageDao.applyReaction(p.messageId, p.emoji.orEmpty(), p.changedAt, false, now)
                }
            }
            "EDIT" -> {
                val p = gson.fromJson(body, MessageEditPayload::class.java)
                val t = target(p.messageId)?.takeIf { !it.isSentByMe }
                // A caption edit changes only captions of our copy (mediaCaptions, or the first caption as content); a text edit only a text.
                val content = when {
                    t == null -> null
                    p.imageCaption -> MediaCaptionEdit.replace(t, p.mediaCaptions ?: listOf(AttachmentCaption(0, p.content)))
                    else -> p.content.takeIf { t.type == "TEXT" }
                }
                if (t != null && content != null) messageDao.applyMessageEdit(p.messageId, content, p.editedAt, false, now, t.type)
            }
            "UNSEND" -> {
                val p = gson.fromJson(body, MessageWithdrawal::class.java)
                val t = messageDao.getMessageById(p.messageId)
                if (t != null && MessageDeletion.canApply(t, aliases)) messageDao.eraseEphemeral(p.messageId)
            }
            "GHOST_OPENED" -> if (target(body)?.isSentByMe == true) messageDao.updateMessageStatusIfHigher(body, "READ")
            "FADE_SETTING" -> {
                val p = gson.fromJson(body, FadeSettingPayload::class.java)
                securePreferences.setFadeDurationHours(threadId, (p.durationMs ?: 0L) / 3_600_000f)
            }
            "CAPTURE_SETTING" -> {
                if (body.startsWith(IdentityShareProtocol.MARKER)) {
                    val (field, update) = IdentityShareProtocol.decode(gson, body, now) ?: return true
                    applyContactIdentityShare(update, senderId, IdentityShareProtocol.recordId(senderId, field, false))
                } else {
                    val policy = ChatCapturePolicy.parse(body.substringBefore("::")) ?: return true
                    securePreferences.applyRemoteScreenshotPolicy(threadId, policy, body.substringAfter("::", "0").toLongOrNull() ?: now)
                }
            }
            "LOCATION_UPDATE" -> {
                val p = gson.fromJson(body, LocationUpdate::class.java)
                val t = target(p.messageId)
                if (t != null && !t.isSentByMe && t.type == "LOCATION" && p.location.isValid) messageDao.updateMessageContent(p.messageId, p.location.encode())
            }
            "STATUS_REACTION", "STATUS_VIEW", "STATUS_SCREENSHOT" -> if (com.zenrovex.letstalkh.data.status.StatusEventStore(databaseHolder.getDatabase())
                .record(body, senderId, liked = kind == "STATUS_REACTION", screenshot = kind == "STATUS_SCREENSHOT") && kind != "STATUS_VIEW") runCatching {
                // A contact's first like or screenshot of our status is notified.
                val name = contactFor(threadId)?.displayName?.ifBlank { null } ?: threadId
                if (kind == "STATUS_REACTION") messageNotificationManager.showStatusReactionNotification(threadId, name)
                else messageNotificationManager.showStatusScreenshotNotification(threadId, name)
            }
            "STATUS_UPDATE" -> receiveStatusUpdate(threadId, senderId, messageId, body, aliases)
            // The caller's missed call lands in our log (with its notice); a group's under the group.
            "MISSED_CALL_NOTICE" -> gson.fromJson(body, MissedCallEvent::class.java).let { e ->
                callHistory.recordRemote(CallEntity(e.callId, e.groupId ?: senderId, CallDirection.INCOMING, CallStatus.MISSED,
                    CallMediaType.valueOf(e.mediaType), e.startedAt, null, e.endedAt, 0, false, false, isRead = false, isGroup = e.groupId != null))
            }
            else -> return false
        }
        return true
    }

    /** A contact's status publication, its deletion, or its request for ours. */
    private suspend fun receiveStatusUpdate(threadId: String, senderId: String, messageId: String, body: String, aliases: Set<String>) {
        val inbox = com.zenrovex.letstalkh.data.status.StatusInbox(databaseHolder.getDatabase(), statusMediaDirectory())
        val rest = body.substringAfter("::", "")
        when (body.substringBefore("::")) {
            "STATUS_UPDATE" -> {
                val dto = gson.fromJson(rest, com.zenrovex.letstalkh.data.status.StatusUpdateDto::class.java)
                val status = StatusEntity(
                    id = dto.id, userId = senderId, userName = dto.userName ?: contactFor(senderId)?.displayName ?: dto.senderPin,
                    userAvatarUri = dto.userAvatarUri, type = dto.type, mediaUri = dto.encryptedMedia?.localReference(),
                    caption = dto.caption, text = dto.text, backgroundColor = dto.backgroundColor, fontIndex = dto.fontIndex,
                    doodleOverlayUri = dto.encryptedOverlay?.localReference(), isHd = dto.isHd, timestamp = dto.timestamp,
                    durationSeconds = dto.durationSeconds, engagementVersion = dto.engagementVersion, publicationJson = rest,
                )
                if (inbox.store(status, senderId, aliases, messageId)) queueStatusDownloads(status)
            }
            "STATUS_DELETE" -> inbox.revoke(rest, senderId, aliases, threadId, messageId)
            "REQUEST" -> syncSenderStatuses(senderId)
        }
    }

    // Where statusMediaSource looks for a contact status's cached copy ("status_cached_<id>_...").
    private fun statusMediaDirectory() = File(appContext.filesDir, "statuses").apply { mkdirs() }

    private suspend fun receiveGroup(json: JsonObject) {
        val messageId = json.str("messageId") ?: return
        val senderId = json.str("senderId") ?: return
        val groupId = json.str("groupId") ?: json.str("from") ?: return
        val payload = json.str("payload")?.removePrefix("GROUP_MESSAGE::") ?: return
        if (messageDao.getMessageById(messageId) != null) return
        val dto = gson.fromJson(payload, SenderKeyEnvelopeDto::class.java)
        val dao = databaseHolder.groupSenderKeyDao()
        val key = dao.getActiveKey(groupId, senderId) ?: error("No sender key of $senderId in $groupId")
        if (dto.chainIndex < key.currentIndex || dto.chainIndex - key.currentIndex > 1000) error("Sender key index out of range")
        var chain = key.chainKey
        repeat(dto.chainIndex - key.currentIndex) { chain = senderKeyProtocol.deriveNextChainKey(chain) }
        val messageKey = senderKeyProtocol.deriveMessageKey(chain)
        val plain = senderKeyProtocol.decrypt(
            SenderKeyEnvelope(dto.ciphertextHex.decodeHex(), dto.chainIndex, dto.signatureHex.decodeHex()), messageKey, key.signingPublicKey
        )
        dao.advanceChain(key.id, senderKeyProtocol.deriveNextChainKey(chain), dto.chainIndex + 1)
        val text = String(plain, Charsets.UTF_8)
        val body = mediaAsText(text) ?: runCatching { gson.fromJson(text, TextMessagePayload::class.java) }.getOrNull()?.takeIf { it.text != null }
        val inner = body?.text ?: text
        if (inner.startsWith("GROUP_CALL_SIGNAL::")) {
            runCatching { gson.fromJson(inner.removePrefix("GROUP_CALL_SIGNAL::"), GroupCallSignal::class.java) }.getOrNull()
                ?.let { _groupCallSignals.tryEmit(AuthenticatedGroupCallSignal(groupId, senderId, it)) }
            return
        }
        if (inner.startsWith("GROUP_REACTIONS::")) {
            val p = runCatching { gson.fromJson(inner.removePrefix("GROUP_REACTIONS::"), MessageReactionPayload::class.java) }.getOrNull() ?: return
            messageDao.applyGroupReaction(p.messageId, groupId, senderId, p.emoji.orEmpty(), p.changedAt)
            return
        }
        messageDao.insertMessage(
            MessageEntity(
                messageId = messageId, peerId = groupId, content = body?.text ?: text,
                timestamp = json.get("sentAt")?.takeIf { it.isJsonPrimitive }?.asLong ?: System.currentTimeMillis(),
                isSentByMe = false, status = "DELIVERED", type = body?.type ?: "TEXT", replyToId = body?.replyToId,
                disappearAfterMs = body?.disappearAfterMs, expiresAtTimestamp = body?.expiresAtTimestamp,
                forwardedFrom = senderId, groupReceiptVersion = body?.groupReceiptVersion ?: 0,
            )
        )
        if (!securePreferences.isChatMuted(groupId)) runCatching {
            val group = databaseHolder.groupDao().getGroupById(groupId)?.name ?: groupId
            messageNotificationManager.showMessageNotification(groupId, group, notificationText(body?.type ?: "TEXT", body?.text ?: text), isGroup = true, actionableMessageId = messageId)
        }
    }

    /**
     * A media message (MEDIA_PREFIX and its MediaMessagePayload) with the fields a text payload carries: type MEDIA,
     * or GHOST_MEDIA when view-once, as the sender stores it; its reply, fade and group receipt version.
     */
    private fun mediaAsText(plain: String): TextMessagePayload? = if (!plain.startsWith(MEDIA_PREFIX)) null else runCatching {
        gson.fromJson(plain.removePrefix(MEDIA_PREFIX), com.zenrovex.letstalkh.data.MediaMessagePayload::class.java)
    }.getOrNull()?.let {
        TextMessagePayload(plain, if (it.viewOnce) "GHOST_MEDIA" else "MEDIA", it.replyToId, it.forwardedFrom, it.disappearAfterMs, it.expiresAtTimestamp, it.groupReceiptVersion, null)
    }

    /** A notification shows a text message's text, and for other kinds the label the chat list gives them (HomeViewModel). */
    private fun notificationText(type: String, content: String): String = when {
        type == "LOCATION" -> if (SharedLocation.decode(content)?.isLive() == true) "Live location" else "Location"
        type == "STATUS_REPLY" -> com.zenrovex.letstalkh.data.status.StatusProtocol.decodeReply(content)?.let { "Status reply: ${it.text}" } ?: "Status reply"
        com.zenrovex.letstalkh.data.MessagePrivacy.isGhost(type) -> "Ghost message"
        content.startsWith("letstalkh-media-v1:") -> "Attachment"
        else -> content
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    // ---------------------------------------------------------------------------------------------
    // Groups

    /** Sends a group message through the sender-key path ([SendGroupMessageBlock]). */
    fun sendGroupMessage(
        groupId: String,
        text: String,
        replyToId: String? = null,
        messageType: String = "TEXT",
        disappearAfterMs: Long? = null,
        expiresAtOverride: Long? = null,
        forwardedFrom: String? = null,
        existingMessageId: String? = null,
        onQueued: (suspend () -> Unit)? = null,
    ): Job = ioScope.launch {
        SendGroupMessageBlock(existingMessageId, this@ChatRepository, groupId, messageType, disappearAfterMs,
            expiresAtOverride, text, replyToId, forwardedFrom, onQueued).run(this)
    }

    /** Our sender key for [groupId]; a new one is made and sent to the joined members when none exists. */
    internal suspend fun ensureOwnSenderKey(groupId: String): GroupSenderKeyEntity {
        val dao = databaseHolder.groupSenderKeyDao()
        dao.getOurActiveKey(groupId)?.let { return it }
        val distribution = groupKeyRotationManager.rotateSenderKey(groupId, ownUserId())
        val members = databaseHolder.groupDao().getMembers(groupId)
            .filter { it.status == "joined" && it.memberUserId.isNotBlank() && it.memberUserId != ownUserId() }
            .map { it.memberUserId }
        distributeSenderKey(groupId, distribution, members)
        return dao.getOurActiveKey(groupId) ?: error("Sender key for $groupId was not stored")
    }

    /** Sends our sender key pairwise ("SKDM::") to each recipient through its ratchet session. */
    suspend fun distributeSenderKey(groupId: String, distribution: SenderKeyDistributionMessage, recipientUserIds: List<String>) {
        val wire = "SKDM::" + senderKeyDistribution.serialize(distribution)
        // Our own entry among the members gets none: it would spend one of our own one-time pre-keys.
        recipientUserIds.distinct().filter { it != ownUserId() && it != ownPin() }.forEach { userId ->
            sendMessage(peerId = userId, text = "", payloadKind = "SKDM", storedPayload = wire).join()
        }
    }

    /** The report commitment for a text message (null for other types or texts that cannot carry one). */
    internal fun outgoingReportProof(type: String, text: String, messageId: String, expiresAt: Long?): com.zenrovex.letstalkh.security.MessageReporting.Outgoing? =
        if (type != "TEXT") null
        else runCatching { com.zenrovex.letstalkh.security.MessageReporting.create(messageId, messageId, 0L, expiresAt, text) }.getOrNull()

    /** Tells the sender of a group message that it was read (or [delivered]). */
    internal suspend fun queueGroupReceipt(message: MessageEntity, senderId: String, now: Long, delivered: Boolean) {
        if (!delivered) sendFrame(OutgoingReadReceipt("READ_RECEIPT", senderId, listOf(message.messageId)))
    }

    /** The stored row of an identity-share change. */
    internal fun identityShareRecord(messageId: String, routingId: String, value: String, changedAt: Long, outgoing: Boolean): MessageEntity =
        MessageEntity(messageId = messageId, peerId = routingId, content = value, timestamp = changedAt, isSentByMe = outgoing,
            status = "READ", type = "IDENTITY_SHARE")

    // ---------------------------------------------------------------------------------------------
    // Calls

    /** Sends a call signal to one peer after those sent to it before (see the suspend `sendCallSignal(payload, recipientId)`). */
    fun sendCallSignal(peerId: String, payload: CallSignalPayload) {
        callSignalQueue.enqueue(peerId) { sendCallSignal(payload, peerId) }
    }

    private val callSignalQueue = CallSignalSendQueue(ioScope)

    /** A group call signal to the whole group, or pairwise to [targets]; throws when offline. */
    suspend fun sendGroupCallSignal(groupId: String, signal: GroupCallSignal, targets: Set<String>?) {
        awaitConnection() ?: throw IllegalStateException("Not connected")
        if (targets == null) {
            SendGroupMessageBlock(null, this, groupId, "GROUP_CALL_SIGNAL", null, null,
                "GROUP_CALL_SIGNAL::" + gson.toJson(signal), null, null, null).run(ioScope)
        } else {
            targets.forEach { target ->
                val wire = GroupCallPolicy.addressed(groupId, signal, target).copy(privateConference = true)
                sendMessage(peerId = target, text = "", payloadKind = "GROUP_CALL_SIGNAL",
                    storedPayload = "GROUP_CALL_SIGNAL::" + gson.toJson(wire)).join()
            }
        }
    }

    /** Tells the peer of a call it missed; its app logs the call with a missed-call notice. */
    fun queueMissedCall(peerId: String, event: MissedCallEvent) {
        ioScope.launch {
            sendMessage(peerId = peerId, text = "", payloadKind = "MISSED_CALL_NOTICE", storedPayload = "MISSED_CALL_NOTICE::" + gson.toJson(event)).join()
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reading

    /**
     * Marks the thread's unread incoming messages READ and sends the receipts. Offline, they stay unread for the next
     * pass (the open chat's, every 5 s): marked now, their receipts would never go.
     */
    suspend fun markThreadRead(peerId: String) {
        val aliases = threadAliases(peerId)
        val first = aliases.first()
        val second = aliases.getOrElse(1) { first }
        val unread = messageDao.getUnreadIncomingMessages(first, second)
        if (unread.isEmpty() || awaitConnection(3_000) == null) return
        if (databaseHolder.groupDao().getGroupById(peerId) != null) {
            markThreadReadMessages(unread)
            messageDao.markIncomingMessagesRead(first, second)
            return
        }
        messageDao.markIncomingMessagesRead(first, second)
        val contact = contactFor(peerId) ?: return
        val ids = unread.filter { !com.zenrovex.letstalkh.data.MessagePrivacy.isGroupMembershipNotice(it) }.map { it.messageId }
        if (ids.isNotEmpty()) sendFrame(OutgoingReadReceipt("READ_RECEIPT", contact.userId, ids))
    }

    // ---------------------------------------------------------------------------------------------
    // Statuses (for StatusRepository)

    private suspend fun queueStatusControl(kind: String, recipient: String, statusId: String, expiresAtMillis: Long) {
        val now = System.currentTimeMillis()
        messageDao.insertMessage(StatusProtocol.control(recipient, kind, statusId, statusId, expiresAtMillis, now))
        dispatchDueScheduledMessages()
    }

    suspend fun queueStatusReaction(recipient: String, statusId: String, expiresAtMillis: Long) =
        queueStatusControl("STATUS_REACTION", recipient, statusId, expiresAtMillis)

    suspend fun queueStatusScreenshot(recipient: String, statusId: String, expiresAtMillis: Long) =
        queueStatusControl("STATUS_SCREENSHOT", recipient, statusId, expiresAtMillis)

    suspend fun queueStatusView(recipient: String, statusId: String, expiresAtMillis: Long) =
        queueStatusControl("STATUS_VIEW", recipient, statusId, expiresAtMillis)

    /** A reply to a status as a STATUS_REPLY message in the contact's thread; true once the socket took it. */
    suspend fun sendStatusReply(contact: ContactEntity, payload: StatusReply, durableProtocol: Boolean): Boolean {
        val queued = kotlin.jvm.internal.Ref.BooleanRef()
        sendMessage(
            peerId = contact.pin, peerPublicKeyHex = contact.publicKeyHex, text = gson.toJson(payload),
            payloadKind = "STATUS_REPLY", onQueued = { queued.element = true },
        ).join()
        return queued.element
    }

    /** Re-reads the accepted contacts from the server. */
    suspend fun refreshContactsForStatusReply() {
        val pin = ownPin().ifBlank { return }
        runCatching { com.zenrovex.letstalkh.data.contacts.syncAcceptedContacts(api, contactDao, pin) }
    }

    /** Asks a contact for its active statuses (a STATUS_UPDATE::REQUEST control). */
    suspend fun requestActiveStatuses(contact: ContactEntity) {
        val now = System.currentTimeMillis()
        messageDao.insertMessage(StatusProtocol.control(contact.userId.ifBlank { contact.pin }, "STATUS_UPDATE", "request", "REQUEST", now + 60_000L, now))
        dispatchDueScheduledMessages()
    }

    /** Downloads and decrypts a contact status's sealed media and overlay into app storage, in the background. */
    fun queueStatusDownloads(status: StatusEntity) {
        ioScope.launch {
            listOf(false to status.mediaUri, true to status.doodleOverlayUri).forEach { (overlay, reference) ->
                val attachment = reference?.let { runCatching { com.zenrovex.letstalkh.data.status.StatusAttachment.fromLocal(it) }.getOrNull() }
                    ?: return@forEach
                runCatching {
                    val out = File(statusMediaDirectory(), "status_cached_${status.id}_${if (overlay) "overlay" else "media"}")
                    val url = com.zenrovex.letstalkh.data.network.appBackendEndpoint.mediaUrl(attachment.url) ?: error("Not a media URL")
                    mediaClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        check(response.isSuccessful) { "Status download failed: ${response.code}" }
                        check(com.zenrovex.letstalkh.security.MediaSecurityPipeline(appContext).decryptMediaStream(
                            response.body!!.byteStream(), out, attachment.keyHex, attachment.ivHex, attachment.sha256Hex,
                        )) { "Status media failed its integrity check" }
                    }
                    cacheStatusMedia(overlay, databaseHolder.getDatabase().statusDao(), status, reference, out)
                }.onFailure { Log.w(TAG, "status ${status.id} media: ${it.message}") }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Media

    private val _mediaProgress = MutableStateFlow<Map<String, MediaSendProgress>>(emptyMap())
    val mediaProgress: StateFlow<Map<String, MediaSendProgress>> = _mediaProgress

    /** Stores and sends attachments to a peer (the worker is the suspend `sendAttachments` extension). */
    fun sendAttachments(
        peerId: String,
        peerPublicKeyHex: String,
        caption: String,
        attachments: List<PendingMediaAttachment>,
        ttlMs: Long? = null,
        replyToId: String? = null,
        ghost: Boolean = false,
        scheduledSendAt: Long? = null,
        messageId: String? = null,
        onComplete: (Boolean) -> Unit = {},
    ): Job = ioScope.launch {
        sendAttachments(
            attachments = attachments, existingMessageId = messageId, peerId = peerId, disappearAfterMs = ttlMs,
            caption = caption, viewOnce = ghost, scheduledAt = scheduledSendAt, replyToId = replyToId,
            peerPublicKeyHex = peerPublicKeyHex, onPrepared = onComplete,
        )
    }

    /** Uploads the draft's attachments, turns the row into a media message and sends it. */
    internal suspend fun prepareAndSendMedia(local: MessageEntity, draft: MediaSendDraft, peerPublicKeyHex: String, onPrepared: (Boolean) -> Unit) {
        val id = local.messageId
        val ok = runCatching {
            val engine = com.zenrovex.letstalkh.media.MediaUploadEngine(appContext, mediaApi)
            val uploaded = coroutineScope {
                com.zenrovex.letstalkh.media.uploadMediaDraft(
                    this, draft, engine, { p -> _mediaProgress.value = _mediaProgress.value + (id to p) },
                    false, draft.viewOnce, ownUserId(), local.expiresAtTimestamp,
                ) { messageDao.updatePendingMediaContent(id, "LOCAL_MEDIA::" + gson.toJson(it)) }
            }
            val payload = com.zenrovex.letstalkh.data.MediaMessagePayload(
                caption = uploaded.caption, attachments = uploaded.items.mapNotNull { it.metadata }, replyToId = local.replyToId,
                forwardedFrom = local.forwardedFrom, disappearAfterMs = local.disappearAfterMs,
                expiresAtTimestamp = local.expiresAtTimestamp, viewOnce = draft.viewOnce,
                // Group members read it per member, as they do a group text (TextMessagePayload.groupReceiptVersion).
                groupReceiptVersion = if (databaseHolder.groupDao().getGroupById(local.peerId) != null) 1 else 0,
            )
            check(payload.attachments.size == draft.items.size) { "Not every attachment uploaded" }
            val content = MEDIA_PREFIX + gson.toJson(payload)
            messageDao.updateMessageContent(id, content)
            if (local.scheduledAt != null && local.scheduledAt > System.currentTimeMillis()) {
                messageDao.updateMessageStatus(id, "SCHEDULED")
                ioScope.launch { dispatchAfterDelay(local.scheduledAt - System.currentTimeMillis()) }
                true
            } else {
                deliver(local.peerId, peerPublicKeyHex, id, content, System.currentTimeMillis(), local.expiresAtTimestamp)
            }
        }.onFailure { Log.w(TAG, "media $id failed: ${it.message}") }.getOrDefault(false)
        _mediaProgress.value = _mediaProgress.value - id
        if (!ok) messageDao.updateMessageStatus(id, "FAILED")
        onPrepared(ok)
    }

    /** Sends a failed media message again from its stored draft (or its finished payload). */
    fun retryMediaMessage(messageId: String): Job = ioScope.launch {
        val message = messageDao.getMessageById(messageId) ?: return@launch
        messageDao.updateMessageStatus(messageId, "SENDING")
        if (message.content.startsWith("LOCAL_MEDIA::")) {
            val draft = gson.fromJson(message.content.removePrefix("LOCAL_MEDIA::"), MediaSendDraft::class.java)
            prepareAndSendMedia(message, draft, "") {}
        } else {
            val sent = runCatching { deliver(message.peerId, "", messageId, message.content, System.currentTimeMillis(), message.expiresAtTimestamp) }.getOrDefault(false)
            if (!sent) messageDao.updateMessageStatus(messageId, "FAILED")
        }
    }

    /** Decrypts an attachment and copies it into the shared Downloads collection; false on failure. */
    suspend fun saveMediaToDownloads(metadata: MediaAttachmentMetadata): Boolean = runCatching {
        val source = File(downloadAndDecryptToCache(metadata).path ?: error("No cached file"))
        val resolver = appContext.contentResolver
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, metadata.fileName)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, metadata.mimeType)
        }
        val target = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("No Downloads entry")
        resolver.openOutputStream(target)!!.use { out -> source.inputStream().use { it.copyTo(out) } }
        true
    }.onFailure { Log.w(TAG, "save to Downloads failed: ${it.message}") }.getOrDefault(false)

    // ---------------------------------------------------------------------------------------------
    // Thread management

    /** Hides the thread's messages (or only the last 24 hours') from the chat view. */
    suspend fun clearVisibleChat(peerId: String, last24Hours: Boolean = false) {
        val now = System.currentTimeMillis()
        messageDao.clearVisibleThread(threadAliases(peerId), now, if (last24Hours) now - 86_400_000L else Long.MIN_VALUE)
    }

    // ---------------------------------------------------------------------------------------------
    // Observing

    /** The thread's messages, newest first, paged; [query] and [date] filter them. */
    fun searchMessages(peerId: String, query: String? = null, date: LocalDate? = null): Flow<PagingData<MessageEntity>> = flow {
        val aliases = threadAliases(peerId)
        val first = aliases.first()
        val second = aliases.getOrElse(1) { first }
        val from = date?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val until = date?.plusDays(1)?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        emitAll(Pager(PagingConfig(pageSize = 50)) {
            if (query.isNullOrBlank() && date == null) messageDao.getThreadWithUserIds(first, second)
            else messageDao.searchThread(first, second, query.orEmpty(), from, until)
        }.flow.map { page -> page.filter { it.type != "IDENTITY_SHARE" } }) // an identity share's state row is no message
    }

    suspend fun threadMessages(peerId: String): Flow<List<MessageEntity>> = messageDao.observeThread(threadAliases(peerId))

    fun observeMessage(id: String): Flow<MessageEntity?> = messageDao.observeMessage(id)

    suspend fun getMessageById(id: String): MessageEntity? = messageDao.getMessageById(id)

    /** The message [id] replies to, within the thread of [peerId]. */
    fun observeReplyMessage(peerId: String, id: String): Flow<MessageEntity?> = flow {
        val aliases = threadAliases(peerId).toSet()
        emitAll(messageDao.observeMessage(id).map { message -> message?.takeIf { it.peerId in aliases } })
    }

    fun observeExportableMessages(peerId: String, ids: List<String>): Flow<List<MessageEntity>> = flow { emitExportableMessages(this, ids, peerId) }

    /** The status a status reply in this thread points at. */
    fun observeStatusReplyMedia(peerId: String, reply: StatusReply, sent: Boolean): Flow<StatusEntity?> = statuses.get().observe(reply.statusId)

    fun observeGroupReceipts(messageId: String): Flow<List<GroupMessageReceiptEntity>> =
        databaseHolder.getDatabase().groupMessageReceiptDao().observe(messageId)

    /** Takes the group's receipt snapshot for an own message that has none yet. */
    suspend fun prepareGroupReceiptDetails(messageId: String) {
        val message = messageDao.getMessageById(messageId) ?: return
        if (!message.isSentByMe || message.groupReceiptSnapshot) return
        com.zenrovex.letstalkh.data.group.GroupMessageReceipts(databaseHolder.getDatabase())
            .snapshot(message, databaseHolder.groupDao().getMembers(message.peerId), ownReceiptAliases())
    }

    /** Both sides' identity-share records of the thread with [userId]. */
    fun observeContactIdentity(userId: String?): Flow<ContactIdentitySharing> = flow {
        val contact = userId?.let { contactDao.getContactByUserId(it) }
        val aliases = listOfNotNull(userId, contact?.pin).ifEmpty { listOf("") }
        // The flow looks the four identity-share records up by their ids.
        fun record(field: IdentityField, outgoing: Boolean) = IdentityShareProtocol.recordId(userId.orEmpty(), field, outgoing)
        emitAll(ContactIdentityFlow(messageDao.observeThread(aliases), record(IdentityField.DISPLAY_NAME, true), record(IdentityField.EMAIL, true),
            record(IdentityField.DISPLAY_NAME, false), record(IdentityField.EMAIL, false)))
    }

    suspend fun messagePosition(peerId: String, id: String): Int? =
        messageDao.messagePosition(threadAliases(peerId), id, System.currentTimeMillis()).takeIf { it >= 0 }

    fun getPresenceByPeerId(): Flow<Map<String, PeerPresence>> = presenceTracker.flow

    /** Asks the server for the peer's presence; a live frame that came meanwhile wins. */
    suspend fun refreshPresence(peerId: String) {
        val contact = contactFor(peerId) ?: return
        val token = presenceTracker.token(contact.userId)
        val presence = runCatching { api.getPresence(contact.userId, ownUserId()).body() }.getOrNull() ?: return
        presenceTracker.snapshot(contact.userId, token, gson.fromJson(gson.toJson(presence), PeerPresence::class.java)
            .let { it.copy(userId = it.userId.ifBlank { contact.userId }, pin = it.pin.ifBlank { contact.pin }) })
    }

    /** Sends a TYPING frame for a peer or a group; true once the socket took it. */
    fun sendTyping(peerId: String, isGroup: Boolean, active: Boolean): Boolean {
        if (!isConnected.get()) return false
        return if (isGroup) sendFrame(mapOf("type" to "TYPING", "groupId" to peerId, "typing" to active))
        else sendFrame(mapOf("type" to "TYPING", "to" to (userIds[peerId] ?: peerId), "typing" to active))
    }

    // ---------------------------------------------------------------------------------------------
    // Message actions (controls go through the outbox as EPHEMERAL_CONTROL rows)

    private fun control(peerId: String, body: String, now: Long = System.currentTimeMillis()) = MessageEntity(
        messageId = UUID.randomUUID().toString(), peerId = peerId, content = body, timestamp = now, isSentByMe = true,
        status = "SCHEDULED", type = "EPHEMERAL_CONTROL", expiresAtTimestamp = now + 86_400_000L, scheduledAt = now,
    )

    suspend fun reactToMessage(peerId: String, messageId: String, emoji: String?) {
        val now = System.currentTimeMillis()
        if (databaseHolder.groupDao().getGroupById(peerId) != null) {
            messageDao.applyGroupReaction(messageId, peerId, ownUserId(), emoji.orEmpty(), now)
            // A control: an id of its own that no row holds, so the block neither stores nor snapshots it.
            sendGroupMessage(peerId, "GROUP_REACTIONS::" + gson.toJson(MessageReactionPayload(messageId, emoji, now)),
                messageType = "GROUP_REACTION", existingMessageId = UUID.randomUUID().toString())
            return
        }
        messageDao.reactAndQueueControl(messageId, emoji.orEmpty(), now,
            control(peerId, "REACTION::" + gson.toJson(MessageReactionPayload(messageId, emoji, now)), now))
        dispatchDueScheduledMessages()
    }

    /**
     * Edits our text, or one attachment's caption ([attachmentIndex]). A caption edit goes as the changed caption
     * (mediaCaptions), which the peer applies to its own copy of the message. An edit that cannot be made throws: the
     * edit dialog shows the reason and stays open.
     */
    suspend fun editTextMessage(peerId: String, messageId: String, text: String, attachmentIndex: Int? = null) {
        val now = System.currentTimeMillis()
        val message = messageDao.getMessageById(messageId) ?: error("This message is no longer available.")
        val captions = attachmentIndex?.let { listOf(AttachmentCaption(it, text)) }
        val content = if (captions == null) text else MediaCaptionEdit.replace(message, captions) ?: error("This caption cannot be edited.")
        val edited = messageDao.editAndQueueControl(messageId, content, now,
            control(peerId, "EDIT::" + gson.toJson(MessageEditPayload(messageId, text, now, captions != null, captions)), now), message.type)
        check(edited == 1) { "This message can no longer be edited." }
        dispatchDueScheduledMessages()
    }

    /** Deletes the selected messages locally, and for everyone ([unsend]) where that is allowed. */
    fun removeSelectedMessages(peerId: String, ids: List<String>, unsend: Boolean): Job = ioScope.launch {
        val now = System.currentTimeMillis()
        ids.forEach { id ->
            val message = messageDao.getMessageById(id) ?: return@forEach
            val receipt = if (unsend && MessageDeletion.canUnsend(message))
                control(peerId, "UNSEND::" + gson.toJson(MessageWithdrawal(id, message.timestamp, now)), now) else null
            messageDao.removeAndQueue(id, receipt)
        }
        dispatchDueScheduledMessages()
    }

    suspend fun deleteMessages(ids: List<String>) = messageDao.softDeleteMessages(ids, System.currentTimeMillis())
    suspend fun toggleStarred(id: String) = messageDao.toggleStarred(id)
    suspend fun restoreMessages(ids: List<String>) = messageDao.restoreMessages(ids)
    suspend fun deleteMessagesForever(ids: List<String>) = messageDao.deleteMessagesForever(ids)

    suspend fun softDeleteThread(peerId: String, pin: String, deleteMedia: Boolean) {
        // The thread's decrypted media leaves the device, unless a kept message holds the same file.
        if (deleteMedia) messageDao.threadCleanupCandidates(peerId, pin).filter { it.content.startsWith(MEDIA_PREFIX) }.forEach { message ->
            runCatching { gson.fromJson(message.content.removePrefix(MEDIA_PREFIX), com.zenrovex.letstalkh.data.MediaMessagePayload::class.java) }.getOrNull()
                ?.attachments.orEmpty().mapNotNull { it.sha256Hex }.filter { !messageDao.hasRetainedMediaReference(it, message.messageId) }.forEach { hash ->
                    File(appContext.cacheDir, "decrypted_media").listFiles()?.filter { it.name.startsWith("$hash.") }?.forEach { it.delete() }
                }
        }
        messageDao.softDeleteThreadForIds(peerId, pin, System.currentTimeMillis())
    }

    suspend fun restoreThread(peerId: String, pin: String) = messageDao.restoreThreadForIds(peerId, pin)

    suspend fun deleteThreadForever(peerId: String, pin: String) {
        messageDao.deleteThreadForIds(peerId, pin)
    }

    /** Trash older than 30 days goes for good. */
    suspend fun purgeExpiredTrash() = messageDao.purgeTrashOlderThan(System.currentTimeMillis() - 30L * 86_400_000L)

    /** Erases messages whose fade time has passed. */
    suspend fun purgeExpiredMessages() {
        if (!databaseHolder.isInitialized()) return
        messageDao.getExpiredMessages(System.currentTimeMillis()).forEach { messageDao.eraseEphemeral(it.messageId) }
    }

    private val fadeNoticeMutex = Mutex()

    /** Adds the "messages fade" notice to the thread once, however many callers ask at the same time. */
    suspend fun ensureFadeNotice(peerId: String) = fadeNoticeMutex.withLock {
        val aliases = threadAliases(peerId)
        if (messageDao.countFadeNotices(aliases) > 0) return@withLock
        messageDao.insertMessage(MessageEntity(UUID.randomUUID().toString(), peerId, "Messages in this chat fade", System.currentTimeMillis(), false, "READ", "FADE_NOTICE"))
    }

    // ---------------------------------------------------------------------------------------------
    // Ghost (view-once) messages

    /**
     * Claims a received view-once message (once) and queues its opened receipt; null once it was opened. Its media is
     * decrypted first, into a folder of its own that cleanupGhostMedia removes: a failed download throws (the viewer
     * shows it) and leaves the message to be opened again, instead of spending it with nothing shown.
     */
    suspend fun openGhostMessage(id: String): OpenedGhostMessage? {
        val message = messageDao.getMessageById(id)?.takeIf { com.zenrovex.letstalkh.data.MessagePrivacy.isGhost(it.type) } ?: return null
        val payload = if (message.content.startsWith(MEDIA_PREFIX)) runCatching {
            gson.fromJson(message.content.removePrefix(MEDIA_PREFIX), com.zenrovex.letstalkh.data.MediaMessagePayload::class.java)
        }.getOrNull() else null
        val dir = File(ghostDirectory(id), UUID.randomUUID().toString()).apply { mkdirs() } // this attempt's own
        val uris = try {
            payload?.attachments.orEmpty().mapIndexed { index, attachment -> Uri.fromFile(File(dir, "$index").also { fetchAttachment(attachment, it) }) }
        } catch (e: Exception) {
            dir.deleteRecursively()
            throw e
        }
        val receipt = control(message.peerId, "GHOST_OPENED::$id")
        if (!messageDao.claimGhostAndQueueReceipt(id, receipt)) return null.also { dir.deleteRecursively() }
        dispatchDueScheduledMessages()
        return OpenedGhostMessage(message, uris)
    }

    suspend fun retryGhostMessage(id: String) {
        val message = messageDao.getMessageById(id) ?: return
        if (message.type == "GHOST_MEDIA") retryMediaMessage(id).join() else retryMessage(id).join()
    }

    /** Deletes the decrypted cache files of a view-once message. */
    fun cleanupGhostMedia(message: MessageEntity) {
        ghostDirectory(message.messageId).deleteRecursively()
    }

    // ---------------------------------------------------------------------------------------------
    // Scheduled messages

    // A scheduled row goes out when it falls due (dispatchAfterDelay), not only at the next connect.
    suspend fun scheduleFutureMessage(peerId: String, text: String, sendAt: Long) {
        messageDao.insertMessage(MessageEntity(UUID.randomUUID().toString(), peerId, text, sendAt, true, "SCHEDULED", "TEXT", scheduledAt = sendAt))
        ioScope.launch { dispatchAfterDelay(sendAt - System.currentTimeMillis()) }
    }

    suspend fun rescheduleFutureMessage(id: String, sendAt: Long) {
        messageDao.rescheduleMessage(id, sendAt)
        ioScope.launch { dispatchAfterDelay(sendAt - System.currentTimeMillis()) }
    }
    suspend fun cancelScheduledMessage(id: String) = messageDao.cancelScheduledMessage(id)

    // ---------------------------------------------------------------------------------------------
    // Chat settings, moderation

    suspend fun muteChat(peerId: String, muted: Boolean) = securePreferences.setChatMuted(peerId, muted)

    /**
     * Blocks or unblocks the peer on the server, then locally under each of its ids, as the blocked-accounts list
     * unblocks it: a chat opened by the other id, notifications, typing and calls read either.
     */
    suspend fun blockChat(peerId: String, blocked: Boolean) {
        val contact = contactFor(peerId)
        val body = BlockContactBody(ownPin(), contact?.pin ?: peerId)
        val response = if (blocked) api.blockContact(body) else api.unblockContact(body)
        check(response.isSuccessful) { "Block change failed: ${response.code()}" }
        listOfNotNull(peerId, contact?.pin, contact?.userId).forEach { securePreferences.setBlocked(it, blocked) }
    }

    /** Sets the thread's fade duration and tells the peer (FADE_SETTING control). */
    suspend fun setFadeDuration(peerId: String, durationMs: Long?) {
        val now = System.currentTimeMillis()
        securePreferences.setFadeDurationHours(peerId, (durationMs ?: 0L) / 3_600_000f)
        messageDao.insertMessage(control(peerId, "FADE_SETTING::" + gson.toJson(FadeSettingPayload(durationMs, null, now, UUID.randomUUID().toString())), now))
        dispatchDueScheduledMessages()
    }

    suspend fun setScreenshotPolicy(peerId: String, policy: ChatCapturePolicy) {
        securePreferences.setScreenshotPolicy(peerId, policy)
        messageDao.insertMessage(control(peerId, "CAPTURE_SETTING::" + policy.wire + "::" + System.currentTimeMillis()))
        dispatchDueScheduledMessages()
    }

    /** Shares or withdraws one identity field with the peer (IDENTITY_SHARE control); a share without a value to send throws. */
    suspend fun setContactIdentitySharing(peerId: String, field: IdentityField, enabled: Boolean) {
        val now = System.currentTimeMillis()
        val value = if (!enabled) null else when (field) {
            IdentityField.DISPLAY_NAME -> securePreferences.getDisplayName()
            IdentityField.EMAIL -> runCatching { api.getAccountSettings().body()?.email }.getOrNull()
        } ?: throw com.zenrovex.letstalkh.data.IdentitySharingUnavailable("Your ${field.wire} is not available to share.")
        messageDao.removePendingIdentityShare(peerId, IdentityShareProtocol.queuedFieldPrefix(field))
        messageDao.insertMessage(control(peerId, IdentityShareProtocol.WIRE_TYPE + "::" + IdentityShareProtocol.encode(gson, field, IdentityShareUpdate(now, value)), now))
        // Our side of the share, which observeContactIdentity reads as "enabled".
        val userId = contactFor(peerId)?.userId ?: peerId
        val record = IdentityShareProtocol.recordId(userId, field, true)
        messageDao.deleteMessagesForever(listOf(record)) // the new state replaces the stored one
        messageDao.insertMessage(identityShareRecord(record, userId, if (enabled) "enabled" else "disabled", now, true))
        dispatchDueScheduledMessages()
    }

    suspend fun reportChat(peerId: String, reason: String, messageId: String? = null, screenshot: Uri? = null) {
        val response = api.reportChat(ChatReportBody(peerId, reason, messageId, screenshot?.toString()))
        check(response.isSuccessful) { "Report failed: ${response.code()}" }
    }

    /** Reports a message with its delivery proof; the server checks its receipt and the opening of the commitment. */
    suspend fun reportVerifiedMessage(peerId: String, reason: String, preview: MessageReportPreview, attemptId: String) {
        val proof = messageDao.getMessageById(preview.messageId)?.reportProof
            ?.let { gson.fromJson(it, com.zenrovex.letstalkh.security.MessageReportProof::class.java) } ?: error("This message has no report proof.")
        val body = gson.toJson(com.zenrovex.letstalkh.data.network.VerifiedChatReportBody(attemptId, reason, preview.messageId, preview.revision,
            preview.text, proof.opening, proof.receipt)).toByteArray()
        val response = api.reportVerifiedMessage(ReportVerifiedRequestBody(body, preview))
        check(response.isSuccessful) { "Report failed: ${response.code()}" }
    }

    suspend fun verifiedReportSubmitted(attemptId: String): Boolean =
        runCatching { api.verifiedReportStatus(attemptId).isSuccessful }.getOrDefault(false)

    // ---------------------------------------------------------------------------------------------
    // Media download, voice notes, groups' attachments

    private val _mediaDownloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val mediaDownloadProgress: StateFlow<Map<String, Float>> = _mediaDownloadProgress

    /** Downloads an attachment, decrypts it into the cache and returns its file; throws on failure. */
    suspend fun downloadAndDecryptToCache(
        attachment: MediaAttachmentMetadata,
        sendingReply: Boolean = false,
        refreshCachedVoice: Boolean = false,
        uniquePrivateCache: Boolean = false,
        onProgress: ((MediaSendProgress) -> Unit)? = null,
    ): Uri {
        // ChatBackupRepository backs up and restores this cache as decrypted_media/<sha256>.<name>.
        val dir = File(appContext.cacheDir, "decrypted_media").apply { mkdirs() }
        val name = (attachment.sha256Hex ?: attachment.url.substringAfterLast('/')) + (if (uniquePrivateCache) "-" + UUID.randomUUID() else "")
        val out = File(dir, name + "." + attachment.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        if (out.exists() && !refreshCachedVoice && !uniquePrivateCache) return Uri.fromFile(out)
        onProgress?.invoke(MediaSendProgress("Downloading", 0f))
        fetchAttachment(attachment, out)
        onProgress?.invoke(MediaSendProgress("Downloaded", 1f))
        return Uri.fromFile(out)
    }

    /** Downloads one attachment with the bearer and decrypts it into [out], checking its digest; off the main thread, where its callers may be. */
    private suspend fun fetchAttachment(attachment: MediaAttachmentMetadata, out: File) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val url = com.zenrovex.letstalkh.data.network.appBackendEndpoint.mediaUrl(attachment.url) ?: error("Not a media URL")
        mediaClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "Download failed: ${response.code}" }
            val ok = com.zenrovex.letstalkh.security.MediaSecurityPipeline(appContext).decryptMediaStream(
                response.body!!.byteStream(), out, attachment.encryptionKeyHex ?: error("No key"),
                attachment.encryptionIvHex ?: error("No IV"), attachment.sha256Hex ?: error("No digest"),
            )
            check(ok) { "Media failed its integrity check" }
        }
    }

    private fun ghostDirectory(messageId: String) = File(appContext.cacheDir, "ghost/$messageId")

    /** A seekable decrypting source over the attachment's ranged download. */
    suspend fun openProgressiveVideo(attachment: MediaAttachmentMetadata): EncryptedVideoSource {
        val url = com.zenrovex.letstalkh.data.network.appBackendEndpoint.mediaUrl(attachment.url) ?: error("Not a media URL")
        return EncryptedVideoSource(mediaClient, Request.Builder().url(url).build(), attachment.sizeBytes,
            (attachment.encryptionKeyHex ?: error("No key")).decodeHex(), (attachment.encryptionIvHex ?: error("No IV")).decodeHex())
    }

    /** Sends a recorded voice note as an audio attachment. */
    suspend fun queueVoiceNote(peerId: String, peerPublicKeyHex: String, sourceFile: File, disappearTimerMs: Long?, replyToId: String?, isGhost: Boolean): Boolean {
        if (!sourceFile.exists() || sourceFile.length() == 0L) return false
        val attachment = PendingMediaAttachment(Uri.fromFile(sourceFile), sourceFile.name, "audio/mp4", sourceFile.length(), "audio")
        sendAttachments(peerId, peerPublicKeyHex, "", listOf(attachment), disappearTimerMs, replyToId, isGhost)
        return true
    }

    /**
     * Sends attachments to a group as one media message, the way the chat screen does: stored first (with its
     * progress, the group's fade and a retry on failure), then uploaded and sent under our sender key ([deliver]).
     */
    fun sendGroupAttachments(groupId: String, caption: String, attachments: List<PendingMediaAttachment>, replyToId: String?): Job =
        sendAttachments(groupId, "", caption, attachments, replyToId = replyToId)

    // ---------------------------------------------------------------------------------------------
    // Translation and Talk&Flip

    private val _translationProgress = MutableStateFlow<Map<String, String>>(emptyMap())
    val translationProgress: StateFlow<Map<String, String>> = _translationProgress

    /**
     * Translates one message on the device into its chat's language (the language name the chat or, by default,
     * all chats are set to) and stores the result. A failure stays as the message's phase, which offers a retry.
     */
    fun translateMessage(id: String) {
        ioScope.launch {
            val message = messageDao.getMessageById(id) ?: return@launch
            _translationProgress.value = _translationProgress.value + (id to "Translating")
            val done = runCatching {
                val target = securePreferences.getChatLanguage(message.peerId)
                val translated = localTranslator.translate(message.content, target) { phase -> _translationProgress.value = _translationProgress.value + (id to phase) }
                    ?: return@runCatching
                messageDao.storeTranslation(id, message.content, translated)
            }.isSuccess
            _translationProgress.value = if (done) _translationProgress.value - id else _translationProgress.value + (id to "Translation failed. Tap to retry.")
        }
    }

    /** Auto-translate: with it on for the chat, its recent untranslated incoming messages; with it off, none (earlier ones are cleared). */
    suspend fun prepareChatTranslation(peerId: String) {
        val aliases = threadAliases(peerId)
        if (!securePreferences.isAutoTranslateEnabled(peerId)) return messageDao.clearAutoTranslations(aliases.first(), aliases.getOrElse(1) { aliases.first() })
        messageDao.untranslatedRecent(aliases.first(), aliases.getOrElse(1) { aliases.first() }).forEach { translateMessage(it.messageId) }
    }

    /**
     * Transcribes a voice message through Talk&Flip where the message allows it (never a view-once or fading one).
     * Its callers launch it bare: a failure (no Elite, the server's refusal) shows as the message's phase instead.
     */
    suspend fun transcribeVoiceMessage(id: String) {
        val message = messageDao.getMessageById(id) ?: return
        val payload = runCatching { gson.fromJson(message.content.removePrefix(MEDIA_PREFIX), com.zenrovex.letstalkh.data.MediaMessagePayload::class.java) }.getOrNull() ?: return
        val audio = payload.voiceAttachmentForTranscription() ?: return
        _translationProgress.value = _translationProgress.value + (id to "Transcribing…")
        val failure = runCatching { messageDao.storeTranscript(id, message.content, talkAndFlipEngine.transcribeVoiceNote(downloadAndDecryptToCache(audio))) }
            .exceptionOrNull()?.takeIf { it !is kotlinx.coroutines.CancellationException }
        _translationProgress.value = if (failure == null) _translationProgress.value - id
            else _translationProgress.value + (id to (failure.message ?: "The voice note could not be transcribed."))
    }

    suspend fun updateGeneratedVoiceUri(id: String, uri: String?) = messageDao.updateGeneratedVoiceUri(id, uri)

    // ---------------------------------------------------------------------------------------------
    // Location

    /** Shares a location in the thread; returns the new message id (null when it could not be sent). */
    suspend fun shareLocation(peerId: String, location: SharedLocation): String? {
        if (!location.isValid) return null
        val id = UUID.randomUUID().toString()
        sendMessage(peerId = peerId, text = location.encode(), payloadKind = "LOCATION", senderControlId = id).join()
        return id.takeIf { messageDao.getMessageStatus(it) != "FAILED" }
    }

    /** Ends a live location share. */
    suspend fun stopLocationSharing(messageId: String) {
        val message = messageDao.getMessageById(messageId) ?: return
        val location = SharedLocation.decode(message.content) ?: return
        updateSharedLocation(messageId, location.copy(stopped = true, updatedAt = System.currentTimeMillis()))
    }

    fun retrySharedLocation(messageId: String): Job = retryMessage(messageId)

    /**
     * Updates a live location: the stored row, and the peer through a LOCATION_UPDATE control. False, with nothing
     * changed, once the share is no longer live (stopped, ended, deleted) or the update is not a valid location:
     * LiveLocationService then ends the session, and a late update cannot revive a stopped share.
     */
    suspend fun updateSharedLocation(messageId: String, location: SharedLocation): Boolean {
        val message = messageDao.getMessageById(messageId)
            ?.takeIf { it.isSentByMe && it.deletedAt == null && SharedLocation.decode(it.content)?.isLive() == true && location.isValid } ?: return false
        messageDao.updateMessageContent(messageId, location.encode())
        messageDao.insertMessage(control(message.peerId, "LOCATION_UPDATE::" + gson.toJson(LocationUpdate(messageId, location))))
        dispatchDueScheduledMessages()
        return true
    }

    companion object {
        private const val TAG = "ChatRepository"
    }
}
