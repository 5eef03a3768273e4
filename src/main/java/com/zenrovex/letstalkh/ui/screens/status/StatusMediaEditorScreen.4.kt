package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.components.LocalMediaPreview
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level functions of the status media editor screen.
// They cover the thumbnail row, the caption field, the voice, emoji and send actions and the doodle panel.
// Members used here and declared elsewhere in this file:
// fun selectedMediaIndex(state: MutableIntState): Int
// fun setSelectedMediaIndex(state: MutableIntState, i: Int)
// fun captionOf(edit: StatusMediaEdit): String
// fun setCaption(edit: StatusMediaEdit, s: String)
// fun isInputLocked(state: MutableState<Boolean>): Boolean
// fun isEmojiPanelVisible(state: MutableState<Boolean>): Boolean
// fun setEmojiPanelVisible(state: MutableState<Boolean>, z: Boolean)
// fun onMediaPicked(edit: StatusMediaEdit, state: MutableState<*>, uri: Uri)
// fun dismissDoodle(state: MutableState<*>)

private fun LazyListScope.mediaThumbnailItems(
    editItems: SnapshotStateList<StatusMediaEdit>,
    canRemove: Boolean,
    selectedIndexState: MutableIntState,
    isBusy: MutableState<Boolean>
) {
    // The key is the edit's source as a string, so each edit needs a distinct source because
    // LazyList rejects duplicate keys.
    items(editItems.size, key = { i -> editItems[i].source.toString() }) { index ->
        val edit = editItems[index]
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    2.dp,
                    if (index == selectedMediaIndex(selectedIndexState)) LetsTalkhPrimary else Color.White.copy(alpha = 0.6f),
                    RoundedCornerShape(8.dp)
                )
                .clickable(enabled = !canRemove && !isInputLocked(isBusy), onClickLabel = "Select item ${index + 1}") {
                    // Tapping a thumbnail only changes the selected index. The border colour then
                    // follows that index on the next recomposition.
                    setSelectedMediaIndex(selectedIndexState, index)
                },
            contentAlignment = Alignment.TopStart
        ) {
            LocalMediaPreview(
                uri = edit.uri,
                mimeType = when (edit.type) {
                    "VIDEO" -> "video/mp4"
                    else -> "image/*"
                },
                contentDescription = "Item ${index + 1}",
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

private fun launchMediaPicker(
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>
) {
    imagePicker.launch(
        PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            .setOrderedSelection(true)
            .build()
    )
}

private fun onCaptionChanged(edit: StatusMediaEdit, text: String) {
    setCaption(edit, text)
}

// Shows a placeholder over the caption field while the caption is empty.
@Composable
private fun CaptionDecorationBox(edit: StatusMediaEdit, innerTextField: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.CenterStart) {
        if (captionOf(edit).isEmpty()) {
            Text(
                "Say something before you send?",
                color = AppColors.muted,
                fontSize = 13.sp
            )
        }
        // The text field is drawn after the placeholder, so it sits on top of it inside the Box.
        innerTextField()
    }
}

private fun toggleEmojiPanel(state: MutableState<Boolean>) {
    setEmojiPanelVisible(state, !isEmojiPanelVisible(state))
}

private fun startVoiceInput(
    voiceInputLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your caption...")
    try {
        // launch throws when no activity can handle speech recognition. Any exception here shows a
        // toast instead of crashing.
        voiceInputLauncher.launch(intent)
    } catch (e: Exception) {
        Toast.makeText(context, "Voice recognition not available on device", Toast.LENGTH_SHORT).show()
    }
}

private fun sendEditedMedia(
    scope: CoroutineScope,
    editItems: SnapshotStateList<StatusMediaEdit>,
    onSend: (List<StatusMediaEdit>, Boolean, Float) -> Unit,
    context: Context,
    isSending: MutableState<Boolean>,
    keepAudio: Boolean,
    previewWidth: Float,
    density: Density,
    isFinished: MutableState<Boolean>
) {
    scope.launch {
        isSending.value = true
        try {
            // The list is copied with toList() so that later edits to editItems do not change what
            // onSend receives. The preview width is converted from dp to pixels; for example, 360
            // dp at density 2.0 gives 720 px.
            onSend(editItems.toList(), keepAudio, with(density) { previewWidth.dp.toPx() })
            // isFinished is set only when onSend returns normally. The finally block clears
            // isSending whether or not onSend throws.
            isFinished.value = true
        } finally {
            isSending.value = false
        }
    }
}

private fun LazyListScope.emojiItems(edit: StatusMediaEdit) {
    val emojis = listOf(
        "\ud83d\ude00", "\ud83d\ude02", "\u2764\ufe0f", "\ud83d\ude0d",
        "\ud83d\udc4d", "\ud83d\udc4f", "\ud83c\udf89", "\ud83d\udd25", "\u2728", "\ud83d\ude4f",
        "\ud83d\ude0a", "\ud83d\ude22"
    )
    items(emojis) { emoji ->
        Text(
            text = emoji,
            modifier = Modifier.clickable { setCaption(edit, captionOf(edit) + emoji) }
        )
    }
}

private fun doodleContent(
    edit: StatusMediaEdit,
    doodleState: MutableState<Boolean>
): (@Composable AnimatedVisibilityScope.() -> Unit) = {
    DoodleCanvasOverlay(
        onExport = { doodledUri -> onMediaPicked(edit, doodleState, doodledUri) },
        onCancel = remember { { dismissDoodle(doodleState) } }
    )
}
