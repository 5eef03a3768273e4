/*
 * Stores call snapshots in the local database by merging each one with the stored row, and keeps a
 * missed-call chat notice in step with whether the merged call counts as missed. record does the
 * core work in one transaction: it skips tombstoned calls, merges and writes the call, then adds
 * or deletes the notice. Only a newly missed, unread call gets past the transaction and leads to a
 * system notification counted across the peer's known ids. The other entry points run record in
 * the background, after a remote event, or for stale incoming calls, and each returns early while
 * the database is uninitialized.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.isMissedCall
import com.zenrovex.letstalkh.data.db.entities.mergeCallSnapshots
import com.zenrovex.letstalkh.di.DatabaseHolder
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class CallHistoryRepository @Inject constructor(
    @ApplicationContext
    private val context: Context,
    private val database: DatabaseHolder,
    private val scope: CoroutineScope
) {
    /**
     * The extra buffer lets emit return without suspending until 64 values wait for slow
     * collectors; with no collectors, emitted values are dropped.
     */
    private val _remoteMissed = MutableSharedFlow<CallEntity>(extraBufferCapacity = 64)
    val remoteMissed: SharedFlow<CallEntity> = _remoteMissed.asSharedFlow()

    suspend fun recordRemote(call: CallEntity) {
        if (!database.isInitialized()) return
        val dao = database.callDao()
        // Tombstoned calls are neither stored nor emitted.
        if (dao.isCallDeleted(call.callId, System.currentTimeMillis())) return
        record(call)
        _remoteMissed.emit(call)
    }

    /**
     * Whether the call was deleted, or has already ended with a peer
     * listed in [peers].
     */
    suspend fun isFinished(
        callId: String,
        peers: List<String>
    ): Boolean {
        if (!database.isInitialized()) return false
        val dao = database.callDao()
        val now = System.currentTimeMillis()
        // A tombstoned call counts as finished, the same as an ended one.
        if (dao.isCallDeleted(callId, now)) return true
        val call = database.callDao().getCall(callId) ?: return false
        // An unknown call id gives false, as does an ended call whose peer is not in peers.
        return call.endedAt != null && call.peerId in peers
    }

    fun recordAsync(call: CallEntity) {
        scope.launch(Dispatchers.IO) {
            try {
                record(call)
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation of scope working instead of logging it as a
                // failure.
                throw e
            } catch (e: Exception) {
                Log.w("CallHistory", "Could not save call history", e)
            }
        }
    }

    suspend fun record(call: CallEntity) {
        if (!database.isInitialized()) return
        val db = database.getDatabase()
        val dao = db.callDao()
        // The tombstone check, merge, insert and notice change commit together, and the block
        // yields the merged call only when a notification should follow.
        val merged = db.withTransaction {
            val now = System.currentTimeMillis()
            val deleted = dao.isCallDeleted(call.callId, now)
            if (deleted) return@withTransaction null
            val before = dao.getCall(call.callId)
            val merged = mergeCallSnapshots(before, call)
            dao.insertCall(merged)
            // The id comes from the call id, so there is at most one notice per call: call "abc"
            // gets "missed-call:abc".
            val noticeId = "missed-call:" + merged.callId
            val messageDao = db.messageDao()
            val wasMissed = before?.isMissedCall() == true
            when {
                !merged.isMissedCall() -> {
                    // The notice is removed only if the earlier snapshot was missed and the stored
                    // message really is a notice.
                    if (wasMissed &&
                        messageDao.getMessageById(noticeId)?.type ==
                        "MISSED_CALL_NOTICE"
                    ) {
                        messageDao.deleteMessagesForever(listOf(noticeId))
                    }
                    null
                }
                // Only the change from not missed to missed, while unread, notifies; recording an
                // already missed call again falls to else and stays silent.
                !wasMissed && !merged.isRead -> {
                    if (messageDao.getMessageById(noticeId) == null) {
                        // A group call with AUDIO_VIDEO media reads "Missed group video call", and
                        // any other one-to-one call reads "Missed voice call".
                        val kind = if (merged.mediaType == CallMediaType.AUDIO_VIDEO) "video" else "voice"
                        val prefix = if (merged.isGroup) "Missed group" else "Missed"
                        val text = listOf(prefix, kind, "call").joinToString(" ")
                        // A missed call with no endedAt throws here, which rolls back the whole
                        // transaction.
                        val endedAt = requireNotNull(merged.endedAt)
                        val notice = MessageEntity(
                            noticeId,
                            merged.peerId,
                            text,
                            endedAt,
                            false,
                            "READ",
                            "MISSED_CALL_NOTICE"
                        )
                        messageDao.insertMessage(notice)
                    }
                    // The call is returned even if the notice already existed, so the notification
                    // still appears.
                    merged
                }
                else -> null
            }
        } ?: return

        val group = database.groupDao().getGroupById(merged.peerId)
        val peer = database.contactDao().getContactByUserId(merged.peerId)
            ?: database.contactDao().getContactByPin(merged.peerId)
        // A contact may be keyed by user id or pin, so unread missed calls are matched against
        // every id known for the peer.
        val peerIds = listOfNotNull(
            merged.peerId,
            peer?.pin,
            peer?.userId
        )
        val siblingMissed = dao.unreadMissedCalls().filter {
            it.peerId in peerIds
        }
        // If the call was marked read or left the unread list in the meantime, nothing is shown.
        if (siblingMissed.none { it.callId == merged.callId }) return

        // A blank display name is skipped in favour of the pin.
        val label = group?.name
            ?: peer?.displayName?.ifBlank { null }
            ?: peer?.pin
            ?: if (merged.isGroup) "Group call" else merged.peerId
        MissedCallNotifications.show(
            context,
            merged,
            label,
            siblingMissed.size,
            merged.isGroup || group != null
        )
    }

    suspend fun recoverMissedCalls(now: Long = System.currentTimeMillis()) {
        if (!database.isInitialized()) return
        val callDao = database.callDao()
        // Drop expired call tombstones before looking for abandoned calls.
        callDao.pruneCallTombstones(now)
        // Incoming calls left unanswered for more than two minutes.
        callDao.abandonedIncomingCalls(
            now - 120_000L
        ).forEach {
            // Each call returned by recover goes through record, so the merge, notice and
            // notification rules apply to it too.
            record(MissedCallPolicy.recover(it, now))
        }
    }
}
