package com.zenrovex.letstalkh.ui.screens.broadcast

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.broadcast.BroadcastEntity
import com.zenrovex.letstalkh.ui.DecryptedImage
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.ChatWallpaper
import com.zenrovex.letstalkh.ui.components.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.chatScrollbar
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun requestLocationShare(
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAttachMenu: MutableState<Boolean>,
) {
    // The attach menu is closed before the permission request starts, whatever the request
    // returns.
    showAttachMenu.value = false
    // Both permissions are requested because the user may grant only approximate location.
    locationPermissionLauncher.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    )
}

private fun pickAudio(
    audioPickerLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAttachMenu: MutableState<Boolean>,
) {
    showAttachMenu.value = false
    // This accepts any audio MIME subtype.
    audioPickerLauncher.launch(arrayOf("audio/*"))
}

private fun showPaymentUnavailable(
    showAttachMenu: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // Choosing this option only closes the menu and sets a status text, and nothing is launched.
    showAttachMenu.value = false
    statusMessage.value = "Acme Wallet will be available after payment integration."
}

@Composable
fun BroadcastChatContent(
    paddingValues: PaddingValues,
    listState: LazyListState,
    messages: List<MessageEntity>,
    currentUserId: String,
    viewModel: BroadcastChatViewModel,
    voicePlayback: ChatVoicePlayback,
    broadcast: BroadcastEntity?,
    previewMetadata: MutableState<MediaAttachmentMetadata?>,
) {
    Box(Modifier.fillMaxSize().padding(paddingValues)) {
        // matchParentSize fits the wallpaper to the Box without changing how the Box is measured.
        ChatWallpaper(Modifier.matchParentSize())
        // The list is reversed, so the recipients notice, added last, shows at the top.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .chatScrollbar(listState, messages.size + 1),
            reverseLayout = true,
        ) {
            // Lazy list keys must be unique, so two messages with the same messageId would make
            // the list throw.
            items(messages, key = { it.messageId }) { message ->
                MessageBubble(
                    message = message,
                    contacts = viewModel.contacts,
                    isOutgoing = message.senderId == currentUserId,
                    voicePath = viewModel.voicePath(message),
                    voicePlayback = voicePlayback,
                    backgroundColor = AppColors.incoming,
                    loadAttachment = viewModel::loadAttachment,
                    onImageClick = { previewMetadata.value = it },
                )
            }
            // This extra item is why the scrollbar is given messages.size + 1 items.
            item {
                // The count falls back to 0 while the broadcast is still null.
                Text(
                    "Messages are sent privately to each of the ${broadcast?.memberCount ?: 0} recipients.",
                    style = messageTextStyle(11),
                    color = AppColors.muted,
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                )
            }
        }
    }
}

private fun dismissMediaEditor(showMediaEditor: MutableState<Boolean>) {
    showMediaEditor.value = false
}

// The caption passed alongside the edited attachments is ignored.
private fun stageEditedMedia(
    stage: (List<PendingMediaAttachment>) -> Boolean,
): (String, List<PendingMediaAttachment>) -> Boolean = { _, edited -> stage(edited) }

private fun dismissLocationPicker(showLocationPicker: MutableState<Boolean>) {
    showLocationPicker.value = false
}

// The duration chosen with the location is not passed on.
private fun onLocationPicked(
    scope: CoroutineScope,
    viewModel: BroadcastChatViewModel,
    showLocationPicker: MutableState<Boolean>,
    statusMessage: MutableState<String>,
): (SharedLocation, Long?) -> Unit = { point, _ ->
    scope.launch {
        // The picker callback is not suspending, so the send runs in a coroutine on the given
        // scope.
        handlePickedLocation(viewModel, point, showLocationPicker, statusMessage)
    }
}

private suspend fun handlePickedLocation(
    viewModel: BroadcastChatViewModel,
    point: SharedLocation,
    showLocationPicker: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // The picker is closed before the suspending send, so it does not stay open while the send
    // runs.
    showLocationPicker.value = false
    // A non-null result from sendLocation is shown as the status, and null leaves the current
    // status as it is.
    viewModel.sendLocation(point)?.let { statusMessage.value = it }
}

private fun closeImagePreview(previewMetadata: MutableState<MediaAttachmentMetadata?>) {
    previewMetadata.value = null
}

@Composable
private fun BroadcastImagePreview(
    viewModel: BroadcastChatViewModel,
    previewMetadata: MutableState<MediaAttachmentMetadata?>,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Callers must show this only while previewMetadata holds a value, because the !! throws
        // if it is null.
        DecryptedImage(previewMetadata.value!!, viewModel::loadAttachment, true)
        IconButton(
            onClick = { previewMetadata.value = null },
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
        }
    }
}

private fun dismissConfirmDialog(showConfirmDialog: MutableState<Boolean>) {
    showConfirmDialog.value = false
}

private fun dismissDetailsDialog(showDetailsDialog: MutableState<Boolean>) {
    showDetailsDialog.value = false
}
