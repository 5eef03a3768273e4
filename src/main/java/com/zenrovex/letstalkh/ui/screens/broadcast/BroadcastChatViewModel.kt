package com.zenrovex.letstalkh.ui.screens.broadcast

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.broadcast.BroadcastEntity
import com.zenrovex.letstalkh.data.repository.BroadcastRepository
import com.zenrovex.letstalkh.data.repository.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * One ViewModel per broadcast thread, bound to the broadcast id from the saved
 * state. [sendTextMessage] and [sendAttachments] delegate to [BroadcastRepository];
 * transfer progress streams into [mediaProgress].
 */
@HiltViewModel
class BroadcastChatViewModel @Inject constructor(
    private val broadcastRepository: BroadcastRepository,
    private val chatRepository: ChatRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /** This thread's broadcast id, read under the saved-state key `broadcastId`;
     * empty when missing. */
    val broadcastId: String = savedStateHandle.get<String>("broadcastId") ?: ""

    /** The live broadcast row. Null until it is available. */
    val broadcastInfo: StateFlow<BroadcastEntity?> = broadcastRepository
        .getBroadcastByIdFlow(broadcastId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** The thread's persisted messages. */
    val messages: StateFlow<List<MessageEntity>> = broadcastRepository
        .getMessagesFlow(broadcastId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** messageId → transfer progress, shared from [ChatRepository]. */
    val mediaProgress: StateFlow<Map<String, MediaSendProgress>> = chatRepository.mediaProgress

    /** Send a text message to the whole broadcast list. */
    suspend fun sendTextMessage(text: String) =
        broadcastRepository.sendBroadcastTextMessage(broadcastId, text)

    /** Send one composer commit (caption optional) with its attachments to the
     * whole broadcast list. */
    suspend fun sendAttachments(caption: String, attachments: List<PendingMediaAttachment>) =
        broadcastRepository.sendBroadcastAttachments(broadcastId, caption, attachments)

    /** Downloads and decrypts an attachment to the cache for preview. */
    suspend fun preview(attachment: MediaAttachmentMetadata): Uri =
        chatRepository.downloadAndDecryptToCache(attachment)

    /**
     * Same download as preview, but with uniquePrivateCache set. The item renderer hands this to
     * the bubble as its refresh callback.
     */
    suspend fun refreshPreview(attachment: MediaAttachmentMetadata): Uri =
        chatRepository.downloadAndDecryptToCache(attachment, uniquePrivateCache = true)

    /** Retries a message through the repository. */
    fun retry(id: String) {
        // The caller is not suspended. The retry runs in viewModelScope, so it is cancelled if the
        // ViewModel is cleared first.
        viewModelScope.launch { broadcastRepository.retryMessage(id) }
    }

    /** Broadcast a location share to every recipient. */
    suspend fun sendLocation(point: SharedLocation) {
        broadcastRepository.sendBroadcastLocation(broadcastId, point)
    }

    /** Clear this broadcast's message history (the whole thread, or just the last
     * day). */
    suspend fun clear(lastDay: Boolean) =
        broadcastRepository.clearBroadcastMessages(broadcastId, lastDay)

    /**
     * Clears the whole thread, with no lastDay option as in clear. Does nothing for a blank id, so
     * an empty key never reaches the repository.
     */
    fun clearMessages() {
        if (broadcastId.isBlank()) return
        // Runs off the main thread, and the caller gets no completion signal.
        viewModelScope.launch(Dispatchers.IO) {
            broadcastRepository.clearBroadcastMessages(broadcastId)
        }
    }

    /**
     * onDeleted runs on Main only after deleteBroadcast returns. It is never called for a blank id
     * or if the delete throws.
     */
    fun deleteBroadcast(onDeleted: () -> Unit) {
        if (broadcastId.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            broadcastRepository.deleteBroadcast(broadcastId)
            withContext(Dispatchers.Main) { onDeleted() }
        }
    }
}
