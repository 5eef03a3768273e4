/*
 * Runs at most one group call or three-way conference at a time for this device. It publishes the
 * call as a session state flow, sends and receives authenticated signals through the chat
 * repository, and drives a GroupRtcEngine for media. Outgoing calls run start or startConference,
 * then beginMedia, then INVITE. Incoming calls run receive(INVITE), then accept, then JOIN, and
 * the host replies with ROSTER messages that applyRoster turns into participants and peer offers.
 * The shared fields, flags and queues are touched from coroutines launched on Main.immediate, and
 * every ending goes through fail or finish, which record history, mark the id completed and
 * release media.
 */
package com.zenrovex.letstalkh.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.PeerConnection

/**
 * A single instance serves the whole app, so start, startConference and an incoming INVITE all
 * give up while a session exists or another setup is in flight.
 */
@Singleton
class GroupCallManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val repository: ChatRepository,
    private val groups: Lazy<GroupRepository>,
    internal val db: DatabaseHolder,
    private val prefs: SecurePreferences,
    internal val api: LetsTalkhApi,
    // Private 1:1 and group calls are mutually exclusive.
    internal val privateCalls: VoiceCallManager,
    private val history: CallHistoryRepository,
    applicationScope: CoroutineScope,
) {
    /**
     * The SupervisorJob is a child of the application job: a failing coroutine here does not
     * cancel its siblings, and cancelling the application scope cancels them all.
     */
    private val scope = CoroutineScope(
        applicationScope.coroutineContext + Dispatchers.Main.immediate + SupervisorJob(applicationScope.coroutineContext[Job])
    )
    /**
     * Null means idle. A non-null value with an error is a failed call that stays visible until
     * finish clears it.
     */
    internal val _session = MutableStateFlow<GroupCallSession?>(null)
    val session: StateFlow<GroupCallSession?> = _session.asStateFlow()
    /**
     * Lets one sendGroupCallSignal run at a time, so signals launched by emit are sent one after
     * another rather than interleaved.
     */
    private val sending = Mutex()
    /**
     * Ids of ended calls. receive drops their signals and recordHistory skips them. Insertion
     * order lets finish trim the oldest ids beyond 100.
     */
    private val completed = LinkedHashSet<String>()
    /**
     * Media signals from peers not yet admitted or in the roster. Capped at 256, replayed by
     * applyRoster and emptied by release.
     */
    private val pending = mutableListOf<AuthenticatedGroupCallSignal>()
    /**
     * The local id for the current call: the member user id or pin from loadMembers, or the
     * canonical user id in a conference.
     */
    internal var myId = ""
        private set
    internal var names: Map<String, String> = emptyMap()
    /**
     * Ids allowed to signal in this call, the local id included. Signals from anyone else are
     * ignored or queued in pending.
     */
    internal var admitted: Set<String> = emptySet()
    private var timeout: Job? = null
    /**
     * On the host it is built from JOIN and LEAVE and republished. On a guest it is replaced by
     * the host's ROSTER and stays empty until one arrives.
     */
    internal var roster: List<String> = emptyList()
    /**
     * Invitees minus responders are the members reportUnanswered queues missed-call events for. An
     * empty responder set makes an outgoing call CANCELLED in recordHistory.
     */
    private var invitedMembers: Set<String> = emptySet()
    private val respondedMembers = mutableSetOf<String>()
    var engine: GroupRtcEngine? = null
        private set
    /**
     * Setup suspends, so these flags, reset in finally blocks, stop a second start, conference,
     * accept or invite setup from overlapping the first.
     */
    private var preparing = false
    private var joining = false

    init {
        // A failure in receive fails the call only once it is joined. Before that the exception is
        // swallowed and any ringing invite stays as it was.
        scope.launch { repository.groupCallSignals.collect { event ->
            runCatching { receive(event) }
                .onFailure { if (_session.value?.joined == true) fail("Group call failed: ${it.message ?: "unknown error"}") }
        } }
        scope.launch {
            history.remoteMissed.collect { missed ->
                val current = _session.value
                // A missed-call record for the call that is ringing here dismisses it without an
                // explicit status.
                if (current?.id == missed.callId && !current.joined) finish(null)
            }
        }
        // A live private call leaves the group session, which tells the others (LEAVE, END or DECLINE).
        scope.launch { privateCalls.currentCall.collect(ActiveCallCollector(this@GroupCallManager)) }
        // Leave a group call once the local account is no longer a joined member.
        fun observeMembership() = scope.launch {
            session.collect { current ->
                if (current == null || current.privateConference || !db.isInitialized()) return@collect
                val local = setOfNotNull(prefs.userId, prefs.pin)
                // If the lookup throws, the result is null, which counts as not allowed, so the
                // call is left.
                val allowed = runCatching { db.groupDao().getMembers(current.groupId) }.getOrNull()
                    ?.any { it.status == "joined" && (it.memberUserId in local || it.memberPin in local) } == true
                if (!allowed) leave()
            }
        }
        // Leave a joined call once the microphone permission is gone.
        fun observeCapturePermissions() = scope.launch {
            session.collect { current ->
                if (current == null || !current.joined) return@collect
                // Checked only when the session emits a new value, not on a timer.
                val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                if (!granted) leave("Microphone permission is required for calls.")
            }
        }
        observeMembership()
        observeCapturePermissions()
        // Leave once the app is locked or the local account changed.
        scope.launch {
            while (isActive) {
                // Polls every 2 s. It leaves if the database is locked or myId no longer matches
                // the stored user id or pin.
                delay(2_000)
                if (session.value != null &&
                    (!db.isInitialized() || myId !in setOfNotNull(prefs.userId, prefs.pin))
                ) leave()
            }
        }
    }

    /**
     * Returns at once. Errors never reach the caller; they become a failed session carrying the
     * message.
     */
    fun start(groupId: String, video: Boolean) {
        scope.launch {
            if (_session.value != null || privateCalls.currentCall.value != null || preparing || joining) return@launch
            preparing = true
            try {
            loadMembers(groupId)
            // Loading members suspends; re-check so a private call started
            // meanwhile cannot run alongside this one.
            if (privateCalls.currentCall.value != null || _session.value != null) return@launch
            // admitted includes the caller, so a size of 1 means no one else could be invited.
            if (admitted.size <= 1) throw IllegalStateException("Add another joined group member to call.")
            val title = withContext(Dispatchers.IO) { db.groupDao().getGroupById(groupId)?.name } ?: "Group call"
            val outgoing = GroupCallSession(UUID.randomUUID().toString(), groupId, title, myId, video, false, false)
            // Invitees and responders from any earlier call are cleared before media starts, so a
            // failure here reports no stale missed calls.
            _session.value = outgoing; invitedMembers = emptySet(); respondedMembers.clear(); recordHistory(outgoing)
            beginMedia(outgoing)
            // beginMedia returns without an engine if the session was replaced while ICE config
            // loaded, and then no INVITE is sent.
            if (_session.value?.id != outgoing.id || engine == null) return@launch
            // One INVITE with no target is sent. emit passes no explicit recipients for group
            // calls, so it goes to the whole group.
            roster = listOf(myId); invitedMembers = admitted.filterTo(mutableSetOf()) { it != myId }; emit(GroupCallSignal(outgoing.id, "INVITE", video = video))
            timeout = scope.launch {
                delay(60_000)
                // After 60 s with only the caller in the roster, the caller leaves, which sends
                // END as host.
                if (_session.value?.id == outgoing.id && roster.size <= 1) leave()
            }
            } catch (e: Exception) {
                // If setup failed before any session existed, for example in loadMembers, a
                // placeholder session is created so fail has a call to mark with the error.
                if (_session.value == null) {
                    _session.value = GroupCallSession(UUID.randomUUID().toString(), groupId, "Group call", myId, video, false, false)
                }
                fail(e.message ?: "Could not start group call.")
            } finally {
                // Runs even after the early returns inside try, so the flag is always released.
                preparing = false
            }
        }
    }

    // Converts a connected 1:1 call into a three-person conference. Both
    // contacts are checked against the contact and block lists before the
    // private call is ended.
    fun startConference(privateCallId: String, guest: ContactEntity) {
        scope.launch {
            // Proceeds only for this exact call while it is connected, not on hold and not screen
            // sharing. Otherwise it returns silently.
            val privateCall = privateCalls.currentCall.value?.takeIf {
                it.callId == privateCallId && it.state == CallState.CONNECTED &&
                    !it.isOnHold && !it.isScreenSharing
            } ?: return@launch
            if (_session.value != null || preparing || joining) return@launch
            if (!db.isInitialized()) return@launch
            preparing = true
            try {
                val contacts = withContext(Dispatchers.IO) { db.contactDao().getAllContacts() }
                // The participant is found by pin or user id. If they are not a saved contact, the
                // peer id itself is canonicalised.
                val participant = contacts.firstOrNull { it.pin == privateCall.peerId || it.userId == privateCall.peerId }
                val participantUserId = PreKeyTrust.canonicalUserId(participant?.userId)
                    ?: PreKeyTrust.canonicalUserId(privateCall.peerId)
                // The guest must match a saved contact row on both pin and user id, or guestUserId
                // stays null and the conference is refused.
                val guestRow = contacts.firstOrNull { it.pin == guest.pin && it.userId == guest.userId }
                val guestUserId = PreKeyTrust.canonicalUserId(guestRow?.userId)
                val selfUserId = PreKeyTrust.canonicalUserId(prefs.userId)
                // Requires three distinct canonical ids and no blocked id or pin among the
                // participant and the guest.
                if (participantUserId == null || guestUserId == null || selfUserId == null ||
                    setOf(participantUserId, guestUserId, selfUserId).size != 3 ||
                    listOfNotNull(participantUserId, participant?.pin, guestUserId, guestRow?.pin)
                        .any { prefs.isBlocked(it) }
                ) {
                    privateCalls.callStateManager.showRecordingDisallowed(
                        "One of these contacts is unavailable for a conference."
                    )
                    return@launch
                }
                // The private call may have changed while the lookup suspended.
                val currentPrivate = privateCalls.currentCall.value ?: return@launch
                if (currentPrivate.callId != privateCallId || currentPrivate.state != CallState.CONNECTED) return@launch
                // The conference is video if the private call was a video call or video is on now.
                val video = privateCall.mediaType == CallMediaType.AUDIO_VIDEO || privateCall.isVideoOn
                privateCalls.endCall()
                // Waits for the 1:1 call to clear before media starts. After 3 s it gives up with
                // an error.
                withTimeoutOrNull(3_000) { privateCalls.currentCall.first { it == null }; true }
                    ?: throw IllegalStateException("Could not start the conference.")
                // Conferences have no group, so the call id also serves as the group id.
                val callId = UUID.randomUUID().toString()
                myId = selfUserId
                val participantName = privateCall.peerName.takeIf { it.isNotBlank() } ?: participant?.pin ?: "Participant"
                val guestName = guest.displayName.takeIf { it.isNotBlank() } ?: guest.pin
                names = mapOf(participantUserId to participantName, guestUserId to guestName)
                // Only the three checked ids are admitted at first. inviteContact can add more
                // later.
                admitted = setOf(myId, participantUserId, guestUserId)
                respondedMembers.clear()
                invitedMembers = admitted.filterTo(mutableSetOf()) { it != myId }
                // Mute and camera state carry over from the private call, and beginMedia passes
                // them to the new engine.
                val outgoing = GroupCallSession(
                    id = callId,
                    groupId = callId,
                    name = "Conference call",
                    host = myId,
                    video = video,
                    incoming = false,
                    joined = false,
                    muted = privateCall.isMuted,
                    speaker = false,
                    camera = privateCall.isLocalVideoEnabled,
                    localVideo = null,
                    privateConference = true,
                    historyPeer = participantUserId,
                )
                _session.value = outgoing
                recordHistory(outgoing)
                beginMedia(outgoing)
                if (_session.value?.id != callId || engine == null) return@launch
                roster = listOf(myId)
                // The first invite names the private call it replaces.
                emit(GroupCallSignal(callId, "INVITE", target = participantUserId, video = video, replacesCallId = privateCallId))
                emit(GroupCallSignal(callId, "INVITE", target = guestUserId, video = video))
                timeout = scope.launch {
                    delay(60_000)
                    // Unlike start, an unanswered conference fails with a visible error instead of
                    // leaving quietly.
                    if (_session.value?.id == callId && roster.size <= 1) fail("No one answered the conference.")
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a failed conference.
                throw e
            } catch (e: Exception) {
                // Without a session, the failure is shown only as a message through the private
                // call's state manager.
                if (_session.value != null) {
                    fail(e.message ?: "Could not start the conference.")
                } else {
                    privateCalls.callStateManager.showRecordingDisallowed("Could not start the conference.")
                }
            } finally {
                preparing = false
            }
        }
    }

    /**
     * Only the joined host gets candidates. Contacts are matched by canonical user id, or by pin
     * when there is none. Current roster members and contacts blocked by id or pin are excluded.
     * Group calls allow only admitted members; conferences require a valid canonical user id.
     */
    suspend fun invitableContacts(callId: String): List<ContactEntity> {
        val call = session.value?.takeIf {
            it.id == callId && it.host == myId && it.joined
        } ?: return emptyList()
        // Roster and admitted are read before switching to IO, so the filter uses the state at
        // call time.
        val existing = roster.toSet()
        val allowed = admitted
        return withContext(Dispatchers.IO) {
            if (!db.isInitialized()) return@withContext emptyList()
            db.contactDao().getAllContacts().filter { contact ->
                val userId = PreKeyTrust.canonicalUserId(contact.userId) ?: contact.pin
                userId !in existing && !prefs.isBlocked(userId) && !prefs.isBlocked(contact.pin) &&
                    if (call.privateConference) PreKeyTrust.canonicalUserId(userId) != null
                    else userId in allowed
            }
        }
    }

    // Admits a contact to the running call and sends it an invite.
    fun inviteContact(callId: String, contact: ContactEntity) {
        scope.launch {
            // Re-runs the host and eligibility checks. The contact is matched by pin against the
            // current candidates.
            val candidate = invitableContacts(callId).firstOrNull { it.pin == contact.pin } ?: return@launch
            val current = session.value?.takeIf { it.id == callId } ?: return@launch
            // The roster cap of 8 matches the FULL reply the host gives to a ninth joiner.
            if (roster.size >= 8) return@launch
            val invitedId = candidate.userId.ifBlank { candidate.pin }
            // In conferences the admitted set is also capped at 8 when adding a new id.
            if (current.privateConference && invitedId !in admitted && admitted.size >= 8) return@launch
            admitted = admitted + invitedId
            names = names + (invitedId to (candidate.displayName.ifBlank { candidate.pin }))
            invitedMembers = invitedMembers + invitedId
            // A re-invited contact who then does not answer counts as unanswered again.
            respondedMembers.remove(invitedId)
            emit(GroupCallSignal(current.id, "INVITE", target = invitedId, video = current.video))
        }
    }

    /**
     * Only an incoming invite that is still ringing and has no error can be accepted.
     */
    fun accept() {
        scope.launch {
            val current = _session.value?.takeIf {
                it.incoming && !it.joined && it.error == null
            } ?: return@launch
            if (joining) return@launch
            joining = true
            try {
            // A private call may have started while the invite was ringing.
            check(privateCalls.currentCall.value == null)
            beginMedia(current); if (_session.value?.id != current.id || engine == null) return@launch
            emit(GroupCallSignal(current.id, "JOIN", target = current.host))
            // Replaces the ringing timer set in receive. The new one waits 60 s for the host's
            // ROSTER.
            timeout?.cancel(); timeout = scope.launch {
                delay(60_000)
                if (_session.value?.id == current.id && roster.isEmpty()) fail("No authenticated roster arrived.")
            }
            } catch (e: Exception) {
                fail(e.message ?: "Microphone or camera could not start.")
            } finally {
                joining = false
            }
        }
    }

    /**
     * Throws if the foreground service does not start. Returns without setting engine if the
     * session changed while ICE config loaded, so callers must check engine afterwards.
     */
    private suspend fun beginMedia(call: GroupCallSession) {
        GroupCallNotifications.cancel(context)
        // Media runs under the shared call foreground service.
        if (!CallNotificationService.startCallService(context, call.name, call.video) ||
            !CallNotificationService.awaitReady()
        ) {
            throw IllegalStateException("Call service could not start. Open the app and try again.")
        }
        val iceConfig = withContext(Dispatchers.IO) {
            // Any error or the 6 s timeout gives null, which leaves only the default STUN server
            // below.
            runCatching { withTimeout(6_000) { api.getCallIceConfig().body() } }.getOrNull()
        }
        if (_session.value?.id != call.id) return
        // expiresAt is in epoch seconds. If it is 1000 and the time is 1001 s, the whole config is
        // ignored.
        val servers = iceConfig?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
            ?.iceServers.orEmpty()
            .mapNotNull { server ->
                val urls = server.urls.filter {
                    // Only stun:, turn: and turns: URLs are kept, and a server left with none is
                    // dropped.
                    it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:")
                }
                if (urls.isEmpty()) {
                    null
                } else {
                    PeerConnection.IceServer.builder(urls)
                        .setUsername(server.username.orEmpty())
                        .setPassword(server.credential.orEmpty()).createIceServer()
                }
            }
            .ifEmpty { listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()) }
        // Each engine callback acts only while the session is still this call. Outgoing signals
        // get the call id and target, and track or status changes update the matching participant.
        val rtc = GroupRtcEngine(context, call.video, servers,
            { target, signal -> if (_session.value?.id == call.id) emit(signal.copy(callId = call.id, target = target)) },
            { id, track -> if (_session.value?.id == call.id) update(id) { it.copy(video = track) } },
            { id, status ->
                if (_session.value?.id == call.id) {
                    update(id) { it.copy(status = status) }
                    // The first Connected status sets connectedAt once and records history again,
                    // which then resolves to ANSWERED.
                    if (status == "Connected" && _session.value?.connectedAt == null) {
                        _session.value = _session.value?.copy(connectedAt = System.currentTimeMillis())
                        _session.value?.let(::recordHistory)
                    }
                }
            },
            call.muted,
            call.camera,
        )
        // The session is marked joined only once the engine exists. Incoming calls record history
        // here so the entry turns ANSWERED (incoming, joined, no end time).
        engine = rtc; _session.value = call.copy(joined = true, localVideo = rtc.localVideo); if (call.incoming) _session.value?.let(::recordHistory)
    }

    /**
     * An id not among the participants changes nothing.
     */
    private fun update(id: String, change: (GroupCallParticipant) -> GroupCallParticipant) {
        _session.value = _session.value?.let { call -> call.copy(participants = call.participants.map { if (it.id == id) change(it) else it }) }
    }

    /**
     * Signals for any call other than the current one are dropped. sentAt is stamped at send time.
     */
    internal fun emit(signal: GroupCallSignal) {
        val call = session.value ?: return
        if (call.id != signal.callId) return
        // Private conferences address the signal's target, or every admitted peer directly; group
        // calls go to the whole group.
        val targets = if (call.privateConference) signal.target.ifEmpty { null }?.let(::setOf) ?: (admitted - myId) else null
        // Sending is launched, so callers do not wait. A send failure sets an error but keeps the
        // session.
        scope.launch { sending.withLock {
            try {
                repository.sendGroupCallSignal(
                    call.groupId,
                    signal.copy(sentAt = System.currentTimeMillis()),
                    targets,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_session.value?.id == call.id) {
                    _session.value = _session.value?.copy(
                        error = "Signaling is offline. Check your connection and retry.",
                    )
                }
            }
        } }
    }

    /**
     * Drops signals that GroupCallPolicy rejects or that belong to completed calls. An INVITE on
     * an idle device sets up ringing; everything else must match the current call.
     */
    internal suspend fun receive(event: AuthenticatedGroupCallSignal) {
        val signal = event.signal
        if (!GroupCallPolicy.valid(signal) || signal.callId in completed) return
        val current = _session.value
        // An INVITE while a session exists falls through to the per-call path, where it is
        // ignored.
        if (signal.action == "INVITE" && current == null) {
            // Claim the setup slot while lookups suspend so only one invite is
            // prepared at a time.
            if (preparing || joining) return
            preparing = true
            try {
                // While a private call is active, accept only the conference that
                // replaces it and comes from the same peer, then wait for the
                // private call to end.
                val activePrivate = privateCalls.currentCall.value
                if (activePrivate != null) {
                    // An already ENDED private call is waited on without the replacement check.
                    if (activePrivate.state != CallState.ENDED) {
                        val replacement = event.privateConference &&
                            activePrivate.callId == signal.replacesCallId &&
                            repository.threadAliases(activePrivate.peerId).contains(event.sender)
                        if (!replacement) return
                    }
                    // Waits up to 5 s for the private call to clear, and drops the invite if it
                    // does not.
                    val ended = withTimeoutOrNull(5_000) { privateCalls.currentCall.first { it == null }; true }
                    if (ended != true) return
                }
                if (event.privateConference) {
                    // Conferences have no group table; the host must be a saved contact.
                    myId = PreKeyTrust.canonicalUserId(prefs.userId) ?: return
                    // The invite is dropped if history already marks this call as finished with
                    // this sender.
                    if (history.isFinished(signal.callId, listOf(event.sender))) return
                    val host = withContext(Dispatchers.IO) { db.contactDao().getContactByUserId(event.sender) } ?: return
                    // Only the host and this device are admitted until the host's ROSTER names the
                    // rest.
                    admitted = setOf(myId, event.sender); names = mapOf(event.sender to host.displayName.ifBlank { host.pin })
                } else {
                    // If loadMembers throws, the exception reaches the collector, which swallows
                    // it because nothing is joined yet.
                    loadMembers(event.groupId)
                }
            } finally {
                preparing = false
            }
            // Checked again because the lookups above suspended.
            if (privateCalls.currentCall.value != null || _session.value != null) return
            if (event.sender == myId || event.sender !in admitted) return
            val title = if (event.privateConference) {
                "Conference with ${names[event.sender] ?: "contact"}"
            } else withContext(Dispatchers.IO) { db.groupDao().getGroupById(event.groupId)?.name } ?: "Group call"
            // startedAt comes from the host's sentAt, so history uses the time the invite was
            // sent.
            val invite = GroupCallSession(
                signal.callId, event.groupId, title, event.sender, signal.video, true, false,
                startedAt = signal.sentAt,
                privateConference = event.privateConference,
                historyPeer = if (event.privateConference) event.sender else event.groupId,
            )
            // The ringing timer below leaves after 60 s. Because the device is neither host nor
            // joined, that sends DECLINE to the host.
            _session.value = invite; recordHistory(invite); GroupCallNotifications.incoming(context, invite)
            timeout = scope.launch {
                delay(60_000)
                if (_session.value?.id == signal.callId && _session.value?.joined == false) leave()
            }
            return
        }
        val call = current ?: return
        // Only handle signals for this call, from another peer.
        if (call.id != signal.callId || call.groupId != event.groupId ||
            call.privateConference != event.privateConference || event.sender == myId
        ) return
        // An empty target is a broadcast. A target naming another member is ignored.
        if (signal.target.isNotEmpty() && signal.target != myId) return

        // Media signals from a conference peer that is not yet admitted are
        // queued, bounded, until the host's roster names that peer.
        if (event.sender !in admitted) {
            // Queuing applies only to a conference this device has joined as an invitee. Other
            // signals from non-admitted senders are dropped.
            if (call.privateConference && call.incoming && call.joined &&
                signal.action in setOf("OFFER", "ANSWER", "ICE") && pending.size < 256
            ) pending += event
            return
        }
        when (signal.action) {
            "INVITE" -> Unit
            "DECLINE" -> {
                // Only the host tracks DECLINE, as a response that excludes the sender from
                // missed-call reports.
                if (myId == call.host) respondedMembers += event.sender
            }
            "LEAVE" -> {
                // When the host leaves, the call ends here without sending anything.
                if (event.sender == call.host) return finish(null)
                if (myId == call.host) {
                    respondedMembers += event.sender
                    // The host removes the leaving peer and republishes the roster.
                    roster = roster - event.sender
                    emit(GroupCallSignal(call.id, "ROSTER", members = roster))
                    applyRoster(roster)
                }
            }
            "ROSTER" -> {
                // Only the host's roster counts, and it must name both this
                // device and the host.
                if (event.sender != call.host || !call.joined || myId !in signal.members ||
                    call.host !in signal.members || !call.privateConference && signal.members.any { it !in admitted }
                ) return
                if (call.privateConference) {
                    // Contacts are keyed by user id. Members who are not saved contacts get no
                    // name here, and applyRoster falls back to the last six characters of their
                    // id.
                    val contacts = withContext(Dispatchers.IO) { db.contactDao().getAllContacts() }.associateBy { it.userId }
                    // Leave if any listed member is blocked.
                    if (signal.members.any { prefs.isBlocked(it) || contacts[it]?.pin?.let(prefs::isBlocked) == true }) {
                        leave("A blocked contact joined the conference."); return
                    }
                    admitted = signal.members.toSet()
                    names = contacts.filterKeys { it in admitted }
                        .mapValues { it.value.displayName.ifBlank { it.value.pin } }
                }
                roster = signal.members
                // The roster stops the 60 s "No authenticated roster" timer set in accept.
                timeout?.cancel()
                applyRoster(roster)
                return
            }
            "JOIN" -> {
                // Only a joined host handles JOIN.
                if (call.host != myId || !call.joined) return
                respondedMembers += event.sender
                // A new ninth member gets FULL. A member already in the roster may join again.
                if (event.sender !in roster && roster.size >= 8) {
                    emit(GroupCallSignal(call.id, "FULL", target = event.sender))
                    return
                }
                // distinct keeps a repeated JOIN from duplicating a member, and each JOIN
                // republishes the full roster.
                roster = (roster + event.sender).distinct()
                emit(GroupCallSignal(call.id, "ROSTER", members = roster))
                applyRoster(roster)
                return
            }
            "FULL" -> {
                if (event.sender == call.host) fail("This group call already has eight participants.")
                return
            }
            "END" -> {
                // Only the host can end the call.
                if (event.sender == call.host) finish(null)
                return
            }
            "OFFER", "ANSWER", "ICE" -> if (call.joined) {
                if (event.sender !in roster) {
                    if (pending.size < 256) pending += event
                } else negotiate(event)
            }
        }
    }

    /**
     * GroupCallPolicy.offers(myId, peer) decides which side of a pair offers. An OFFER passes only
     * if this side is not the offerer, an ANSWER only if it is, and ICE always passes.
     */
    private fun negotiate(event: AuthenticatedGroupCallSignal) {
        if ((event.signal.action != "OFFER" || !GroupCallPolicy.offers(myId, event.sender)) &&
            (event.signal.action != "ANSWER" || GroupCallPolicy.offers(myId, event.sender))
        ) engine?.remote(event.sender, event.signal)
    }
    /**
     * Drops engine peers that are no longer listed, keeps existing participant objects, and
     * creates the rest. For roster [host, me, C] with only the host known, C is added and offered
     * to only if offers(me, C).
     */
    internal fun applyRoster(values: List<String>) {
        val call = session.value ?: return
        val existing = call.participants.associateBy { it.id }
        val target = values.filter { it != myId }
        existing.keys.filter { it !in target }.forEach { engine?.remove(it) }
        _session.value = call.copy(participants = target.map { id -> existing[id] ?: GroupCallParticipant(id, names[id] ?: id.takeLast(6)) })
        target.filter { it !in existing && GroupCallPolicy.offers(myId, it) }.forEach { engine?.offer(it) }
        // Replay queued signals from peers now in the roster, in arrival order.
        val observed = pending.toList()
        pending.clear()
        // Queued signals are checked against GroupCallPolicy again. Those from peers still missing
        // are discarded, not queued again.
        observed.filter { it.sender in values && GroupCallPolicy.valid(it.signal) }.forEach(::negotiate)
    }

    /**
     * The host broadcasts END, a joined guest sends LEAVE to the host, and an unjoined invitee
     * sends DECLINE. emit captures the call before finish or fail changes the session, so the
     * signal still goes out.
     */
    fun leave(reason: String? = null, incomingDismiss: Boolean = false) {
        val call = session.value ?: return
        val hostLeaves = call.host == myId
        emit(GroupCallSignal(
            call.id,
            if (hostLeaves) "END" else if (call.joined) "LEAVE" else "DECLINE",
            target = if (hostLeaves) "" else call.host,
        ))
        // With a reason the session stays with its error. Otherwise finish clears it, recording
        // DECLINED when an incoming invite was dismissed.
        if (reason != null) fail(reason) else finish(if (incomingDismiss) CallStatus.DECLINED else null)
    }
    /**
     * Records FAILED with an end time, releases media and keeps the session with its error.
     * Because the id is then completed, a later finish records nothing more.
     */
    private fun fail(reason: String) {
        val call = session.value ?: return
        // This and recordHistory skip completed ids, so both must run before the id is added.
        reportUnanswered(call)
        recordHistory(call, CallStatus.FAILED, System.currentTimeMillis())
        release(); completed += call.id; _session.value = call.copy(joined = false, participants = emptyList(), localVideo = null, error = reason)
    }
    private fun release() {
        timeout?.cancel(); timeout = null; GroupCallNotifications.cancel(context)
        // engine is cleared before the old engine closes on IO, so calls made meanwhile see no
        // engine.
        val released = engine; engine = null; scope.launch { withContext(Dispatchers.IO) { released?.close() } }
        // Do not tear down the shared foreground service while a private 1:1
        // call still uses it.
        if (privateCalls.currentCall.value == null) CallNotificationService.stopCallService(context)
        pending.clear(); roster = emptyList()
    }

    /**
     * The first matching rule wins. A connected call is ANSWERED. An outgoing call that never
     * connected, was finished without a status and got no responses is CANCELLED. An unjoined
     * incoming call finished without a status is MISSED, while a dismissed one keeps DECLINED.
     */
    private fun recordHistory(call: GroupCallSession, status: CallStatus? = null, endedAt: Long? = null) {
        if (call.id in completed) return
        val finalStatus = when {
            call.connectedAt != null -> CallStatus.ANSWERED
            endedAt == null && call.incoming && call.joined -> CallStatus.ANSWERED
            status != null -> status
            call.incoming && !call.joined -> CallStatus.MISSED
            !call.incoming && respondedMembers.isEmpty() -> CallStatus.CANCELLED
            else -> CallStatus.FAILED
        }
        history.recordAsync(
            CallEntity(
            callId = call.id,
            peerId = call.historyPeer,
            direction = if (call.incoming) CallDirection.INCOMING else CallDirection.OUTGOING,
            status = finalStatus,
            mediaType = if (call.video) CallMediaType.AUDIO_VIDEO else CallMediaType.AUDIO_ONLY,
            startedAt = call.startedAt,
            connectedAt = call.connectedAt,
            endedAt = endedAt,
            durationMs = if (endedAt == null || call.connectedAt == null) {
                // With no connection or no end time the duration is zero. Otherwise connectedAt
                // 10_000 and endedAt 70_000 give 60_000 ms, and a negative result is clamped to 0.
                0
            } else {
                (endedAt - call.connectedAt).coerceAtLeast(0)
            },
            usedTurnRelay = false,
            safetyNumberVerified = false,
            isRead = false,
            isGroup = !call.privateConference,
        ),
        )
    }

    /**
     * Applies only to outgoing group calls that are not yet completed.
     */
    internal fun reportUnanswered(call: GroupCallSession) {
        // Private conferences don't queue missed-call events.
        if (call.privateConference || call.incoming || call.id in completed) return
        // The completion time is capped 60 s after the start: a call started at t and ended at t +
        // 90 s reports t + 60 s.
        val completedAt = minOf(System.currentTimeMillis(), call.startedAt + 60_000)
        val event = MissedCallEvent(call.id, call.startedAt, completedAt, if (call.video) "AUDIO_VIDEO" else "AUDIO_ONLY", call.groupId)
        (invitedMembers - respondedMembers).forEach { repository.queueMissedCall(it, event) }
        // Cleared so a later fail or finish does not queue the same events again.
        invitedMembers = emptySet()
    }

    /**
     * Reports, records and marks completed before clearing the session. completed is then trimmed
     * to the 100 most recent ids.
     */
    internal fun finish(status: CallStatus?) { _session.value?.let { reportUnanswered(it); recordHistory(it, status, System.currentTimeMillis()); completed += it.id }; while (completed.size > 100) completed.remove(completed.first()); _session.value = null; release() }
    /**
     * Without an engine only the flag changes, and beginMedia passes it to the engine it creates.
     */
    fun mute() { val call = session.value ?: return; engine?.mute(!call.muted); _session.value = call.copy(muted = !call.muted) }
    fun speaker() { val call = session.value ?: return; engine?.speaker(!call.speaker); _session.value = call.copy(speaker = !call.speaker) }
    /**
     * Ignored for audio-only calls.
     */
    fun camera() { val call = session.value?.takeIf { it.video } ?: return; engine?.camera(!call.camera); _session.value = call.copy(camera = !call.camera) }
    /**
     * Does nothing when no engine exists.
     */
    fun switchCamera() = engine?.switchCamera() ?: Unit

    /**
     * Requires an unlocked database. getOrThrow rethrows a failed fetchGroupInfo. Then only
     * members with status joined are used, each identified by user id, or by pin when the user id
     * is blank.
     */
    private suspend fun loadMembers(groupId: String) {
        check(db.isInitialized()) { "Unlock the app before joining a group call." }
        groups.get().fetchGroupInfo(groupId).getOrThrow()
        val active = withContext(Dispatchers.IO) { db.groupDao().getMembers(groupId) }.filter { it.status == "joined" }
        val mine = active.firstOrNull { it.memberUserId == prefs.userId || it.memberPin == prefs.pin }
            ?: throw IllegalStateException("Only joined group members can call.")
        // The local member is found by stored user id or pin. admitted, taken from the names keys,
        // therefore includes this device.
        myId = mine.memberUserId.ifBlank { mine.memberPin }
        names = active.associate { (it.memberUserId.ifBlank { it.memberPin }) to it.displayName.ifBlank { it.memberPin } }
        admitted = names.keys
    }
}
