/*
 * Exposes the user's own and recent statuses from the repository as StateFlows and turns UI
 * actions into repository calls launched in viewModelScope. The post methods share postStatus,
 * which uses the Compose-observable posting flag to ignore a new post while one is still running.
 * Failures, and the success of text, audio and single-media posts, are reported as strings through
 * one toast SharedFlow. Cancellation is always rethrown rather than shown as a toast.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusMediaItem
import com.zenrovex.letstalkh.data.status.StatusRepository
import com.zenrovex.letstalkh.data.status.StatusViewer
import com.zenrovex.letstalkh.data.status.postMediaBatch
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class StatusViewModel @Inject constructor(
    private val repository: StatusRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a brief resubscription reuses it; the empty list is what collectors see
     * before the first emission.
     */
    val myStatuses: StateFlow<List<StatusEntity>> = repository.getMyStatusesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each user's statuses are sorted oldest first, so last() is the newest one and supplies the
     * name, avatar and group timestamp. For example, user A at timestamps 10 and 30 and user B at
     * 20 give groups A (latest 30) then B (latest 20). groupBy never yields an empty group, so
     * last() cannot throw here.
     */
    val recentStatusGroups: StateFlow<List<UserStatusGroup>> = repository.getRecentStatusesFlow()
        .map { statuses ->
            statuses.groupBy { it.userId }
                .map { (userId, userStatuses) ->
                    val ordered = userStatuses.sortedBy { it.timestamp }
                    // allSeen is true only when every status in the group is seen; the grouping
                    // and sorting run on Dispatchers.Default because of the flowOn below.
                    UserStatusGroup(
                        userId = userId,
                        userName = ordered.last().userName,
                        userAvatarUri = ordered.last().userAvatarUri,
                        latestTimestamp = ordered.last().timestamp,
                        allSeen = ordered.all { it.seen },
                        statuses = ordered
                    )
                }
                .sortedByDescending { it.latestTimestamp }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With replay zero, a message emitted while nothing collects is lost; the one-slot buffer lets
     * tryEmit succeed without suspending, and tryEmit drops the message if that slot is already
     * full.
     */
    private val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    /**
     * Compose state, so the UI recomposes when a post starts or ends; only this class can change
     * it.
     */
    var posting: Boolean by mutableStateOf(false)
        private set

    /**
     * Unlike the other post methods, this one emits no success toast.
     */
    fun postMediaBatch(
        items: List<StatusMediaItem>,
        caption: String?,
        hd: Boolean,
        onDone: () -> Unit
    ) = postStatus(onDone) {
        repository.postMediaBatch(items, caption, hd)
    }

    fun postTextStatus(
        text: String,
        backgroundColor: Long,
        fontIndex: Int,
        onDone: () -> Unit = {}
    ) = postStatus(onDone) {
        repository.postTextStatus(text, backgroundColor, fontIndex)
        _toastEvent.tryEmit("Now the text status is updated")
    }

    fun postAudioStatus(
        audioUri: String,
        durationSeconds: Int,
        caption: String?,
        backgroundColor: Long,
        onDone: () -> Unit = {}
    ) = postStatus(onDone) {
        repository.postAudioStatus(audioUri, durationSeconds, caption, backgroundColor)
        _toastEvent.tryEmit("Now the audio status is updated")
    }

    fun postMediaStatus(
        mediaUri: String,
        type: String,
        caption: String?,
        doodleUri: String?,
        isHd: Boolean,
        durationSeconds: Int = 5,
        onDone: () -> Unit = {}
    ) = postStatus(onDone) {
        repository.postMediaStatus(mediaUri, type, caption, doodleUri, isHd, durationSeconds)
        // Any type other than VIDEO or GIF gets the picture message.
        _toastEvent.tryEmit(
            when (type) {
                "VIDEO" -> "Now the video status is updated"
                "GIF" -> "Now the GIF status is updated"
                else -> "Now the picture status is updated"
            }
        )
    }

    /**
     * posting is cleared in finally, so it resets after success, failure or cancellation. onDone
     * runs only if publish returns normally, after any success toast it emitted.
     */
    private fun postStatus(onDone: () -> Unit, publish: suspend () -> Unit) {
        if (posting) return
        posting = true
        viewModelScope.launch {
            try {
                publish()
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Here emit suspends until the toast buffer has room, so an error is not dropped
                // the way tryEmit can drop one.
                _toastEvent.emit(e.message ?: "Could not post status. Try again.")
            } finally {
                posting = false
            }
        }
    }

    /**
     * Suspends, so it must be called from a coroutine; exceptions reach the caller.
     */
    suspend fun saveMediaToCache(uri: Uri, extension: String): String =
        repository.saveMediaToCache(uri, extension)

    /**
     * Fire-and-forget: a failure to mark the status as seen is swallowed with no toast.
     */
    fun markSeen(statusId: String) {
        viewModelScope.launch {
            try {
                repository.markAsSeen(statusId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failures are ignored.
            }
        }
    }

    fun viewers(statusId: String): Flow<List<StatusViewer>> = repository.viewers(statusId)

    fun observeStatus(statusId: String) = repository.observe(statusId)

    fun reaction(statusId: String) = repository.reaction(statusId)

    /**
     * done receives true after the repository reply returns, or false after the error toast; on
     * cancellation it is not called.
     */
    fun replyStatus(
        statusId: String,
        text: String,
        reaction: String?,
        done: (Boolean) -> Unit
    ): Job = viewModelScope.launch {
        try {
            repository.reply(statusId, text, reaction)
            done(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _toastEvent.tryEmit(e.message ?: "Could not send status reply")
            done(false)
        }
    }

    /**
     * Shows a fixed message rather than the exception's message.
     */
    fun screenshot(statusId: String): Job =
        viewModelScope.launch {
            try {
                repository.screenshot(statusId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _toastEvent.tryEmit("Could not queue screenshot alert")
            }
        }

    /**
     * Runs synchronously on the caller's thread.
     */
    fun hasLiked(statusId: String): Boolean =
        repository.hasLiked(statusId)

    fun likeStatus(statusId: String, done: (Boolean) -> Unit): Job = viewModelScope.launch {
        try {
            repository.likeStatus(statusId)
            done(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _toastEvent.tryEmit(e.message ?: "Could not like this status")
            done(false)
        }
    }

    /**
     * onDone runs only on success, and there is no guard against overlapping deletes.
     */
    fun deleteStatus(statusId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                repository.deleteStatus(statusId)
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toastEvent.tryEmit(e.message ?: "Could not delete status")
            }
        }
    }
}
