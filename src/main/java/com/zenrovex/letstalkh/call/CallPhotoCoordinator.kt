package com.zenrovex.letstalkh.call

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns two related profile-photo effects for the active call: resolve the peer's photo
 *  URL into the call state, and load that photo and hand it to [notify] while the current
 *  call still shows it. Both effects end immediately on call end. */
internal class CallPhotoCoordinator(
    state: CallStateManager,
    scope: CoroutineScope,
    resolve: suspend (peer: String, publish: suspend (String?) -> Unit) -> Unit,
    icon: suspend (photoUrl: String) -> Bitmap?,
    notify: (ActiveCallInfo, Bitmap?) -> Unit,
) {
    /**
     * The URL is left out, so publishing a URL does not restart resolve; only a new call id or
     * peer does.
     */
    private data class Session(val id: String, val peer: String)

    init {
        scope.launch {
            state.currentCall
                .map { it?.takeIf { call -> call.state != CallState.ENDED }?.let { call -> Session(call.callId, call.peerId) } }
                .distinctUntilChanged()
                .collectLatest { session ->
                    session ?: return@collectLatest
                    resolve(session.peer) { url ->
                        currentCoroutineContext().ensureActive()
                        withContext(Dispatchers.Main.immediate) { state.setPeerPhoto(session.id, session.peer, url) }
                    }
                }
        }

        // Keyed on call id, peer and URL: a new URL (or call/peer identity) cancels and
        // supersedes the old load.
        scope.launch {
            state.currentCall
                .map {
                    it?.takeIf { call -> call.state != CallState.ENDED }
                        ?.let { call -> Photo(call.callId, call.peerId, call.peerPhotoUrl) }
                }
                .distinctUntilChanged()
                .collectLatest { photo ->
                    photo ?: return@collectLatest
                    // A null URL still notifies, with a null bitmap.
                    val bitmap = photo.url?.let { icon(it) }
                    // Drops a bitmap whose load was superseded or cancelled on call end.
                    currentCoroutineContext().ensureActive()
                    withContext(Dispatchers.Main.immediate) {
                        // Recheck on the main thread, because the call may have changed while the
                        // icon loaded; notify only if the call, peer and URL still match and the
                        // call has not ended.
                        state.currentCall.value?.takeIf {
                            it.callId == photo.id && it.peerId == photo.peer &&
                                it.state != CallState.ENDED && it.peerPhotoUrl == photo.url
                        }?.let { notify(it, bitmap) }
                    }
                }
        }
    }

    private data class Photo(val id: String, val peer: String, val url: String?)
}
