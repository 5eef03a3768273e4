package com.zenrovex.letstalkh.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.reportPreview
import com.zenrovex.letstalkh.ui.ChatViewModel
import kotlinx.coroutines.launch

// Opens the dialog for a chat tool: clear and report have their own dialogs,
// every other tool shares one alert dialog.
@Composable
fun ChatToolDialog(
    tool: ChatTool, peerId: String, peerName: String, viewModel: ChatViewModel,
    preferences: SecurePreferences, reportMessageId: String? = null,
    onChooseWallpaper: () -> Unit, onDismiss: () -> Unit
) {
    // CLEAR and REPORT return here, before any of the shared dialog state below is created, so
    // their later branches never show for them.
    if (tool == ChatTool.CLEAR) { ClearChatDialog(onDismiss, viewModel::clearChat); return }
    val context = LocalContext.current
    if (tool == ChatTool.REPORT) {
        // Keyed on reportMessageId, so a new id restarts collection. A null id leaves the message
        // null and the report goes out without a preview.
        val message by produceState<MessageEntity?>(null, reportMessageId) { reportMessageId?.let { id -> viewModel.observeMessage(id).collect { value = it } } }
        AbuseReportDialog("Report", onDismiss, { openReportSupport(context, onDismiss) }, message?.let { reportPreview(it, System.currentTimeMillis()) }, viewModel::reportVerifiedMessage, viewModel::verifiedReportSubmitted) { comment, uri -> viewModel.reportChat(comment, reportMessageId, uri) }
        return
    }
    val scope = rememberCoroutineScope()
    // Keyed on tool, so switching tools clears busy and error left over from the previous tool.
    val busy = remember(tool) { mutableStateOf(false) }
    val error = remember(tool) { mutableStateOf<String?>(null) }
    // Read from preferences once. The slider only edits this copy, and nothing is stored until
    // Apply.
    val fontScale = remember { mutableFloatStateOf(preferences.getChatFontScale(peerId)) }
    // Only SHARED collects the thread. Every other tool keeps the empty list.
    val messages by produceState(emptyList<MessageEntity>(), tool) { if (tool == ChatTool.SHARED) viewModel.threadMessages().collect { value = it } }

    // Runs the action on the dialog's scope, dismissing on success and showing the error otherwise.
    fun submit(action: suspend () -> Unit) {
        // Runs on the composition's scope, so the action is cancelled if the dialog leaves
        // composition.
        scope.launch {
            busy.value = true
            error.value = null
            try {
                action()
                // Reached only when the action finishes without throwing. A failure keeps the
                // dialog open to show the error.
                onDismiss()
            } catch (e: Exception) {
                // A null message clears the error, so nothing is shown for it.
                error.value = e.message
            } finally {
                // Re-enables the buttons and outside-tap dismissal whether the action succeeded or
                // failed.
                busy.value = false
            }
        }
    }

    // EXPORT and SHORTCUT start as soon as the dialog opens and show only a spinner until submit
    // dismisses the dialog.
    LaunchedEffect(tool) {
        if (tool == ChatTool.EXPORT) submit { exportChat(viewModel, context, peerName) }
        if (tool == ChatTool.SHORTCUT) submit { createShortcut(context, peerId, peerName) }
    }
    val titleText = when (tool) { ChatTool.SHARED -> "Shared Contents"; ChatTool.MUTE -> if (preferences.isChatMuted(peerId)) "Unmute Notifications" else "Mute Notifications"; ChatTool.FONT -> "Font"; ChatTool.CLEAR -> "Clear Chat"; ChatTool.EXPORT -> "Export Chat"; ChatTool.BLOCK -> if (preferences.isBlocked(peerId)) "Unblock" else "Block"; ChatTool.SHORTCUT -> "Create Shortcut"; ChatTool.REPORT -> "Report"; else -> "Wallpaper" }
    // An outside tap is ignored while an action is running.
    AlertDialog(onDismissRequest = { if (!busy.value) onDismiss() }, confirmButton = {
        when (tool) {
            ChatTool.FONT -> Button({ submit { preferences.setChatFontScale(peerId, fontScale.floatValue) } }, enabled = !busy.value) { Text("Apply") }
            // The mute flag is re-read when the action runs, so Mute toggles whatever value is
            // stored at that moment.
            ChatTool.MUTE -> Button({ submit { preferences.setChatMuted(peerId, !preferences.isChatMuted(peerId)) } }, enabled = !busy.value) { Text(if (preferences.isChatMuted(peerId)) "Unmute" else "Mute") }
            ChatTool.BLOCK -> Button({ submit { if (preferences.isBlocked(peerId)) viewModel.unblockContact() else viewModel.blockContact() } }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text(if (preferences.isBlocked(peerId)) "Unblock" else "Block") }
            else -> TextButton(onDismiss) { Text(if (tool == ChatTool.SHARED || tool == ChatTool.RULES) "Close" else "OK") }
        }
    }, dismissButton = { if (tool !in setOf(ChatTool.CLEAR, ChatTool.WALLPAPER)) TextButton(onDismiss, enabled = !busy.value) { Text("Cancel") } }, title = { Text(titleText) }, text = {
        when (tool) {
            ChatTool.SHARED -> SharedContentsBody(messages)
            ChatTool.RULES -> ChatRulesBody()
            // steps = 7 gives 9 stops 0.1 apart across 0.8 to 1.6, so a scale of 1.2 is shown as
            // 120%.
            ChatTool.FONT -> Column { DialogText("Adjust this chat font size locally on this device."); Text("${(fontScale.floatValue * 100).toInt()}%", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary); Slider(fontScale.floatValue, { fontScale.floatValue = it }, valueRange = 0.8f..1.6f, steps = 7) }
            ChatTool.EXPORT, ChatTool.SHORTCUT -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(); DialogText(if (tool == ChatTool.EXPORT) "Preparing the encrypted export…" else "Creating the shortcut…") }
            // Remove clears the wallpaper straight away, without busy or error. The unlock hint
            // appears only when no wallpaper is set and fewer than 5 games are unlocked, but the
            // choose button is shown either way.
            ChatTool.WALLPAPER -> { DialogText("A background or video needs at least 5 unlocked games to apply."); preferences.getChatWallpaperUri(peerId)?.let { DialogText("Current: ${Uri.parse(it).lastPathSegment ?: it}", maxLines = 2, overflow = TextOverflow.Ellipsis) }; if (preferences.getChatWallpaperUri(peerId) != null) { TextButton({ preferences.setChatWallpaperUri(peerId, null) }) { Text("Remove current wallpaper") }; Text("Choosing another image or video will replace it.", color = MaterialTheme.colorScheme.error) } else if (preferences.getUnlockedGamesCount() < 5) DialogText("Play and save five complete games to unlock this feature.", color = MaterialTheme.colorScheme.error); TextButton(onChooseWallpaper, Modifier.fillMaxWidth()) { Text(if (preferences.getChatWallpaperUri(peerId) == null) "Choose wallpaper" else "Choose another image or video") }; Text("Wallpapers are copied into LetsTalkH private storage. The original file is never deleted.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            ChatTool.MUTE -> DialogText(if (preferences.isChatMuted(peerId)) "$peerName is muted on this device." else "Mute only $peerName on this device.")
            ChatTool.BLOCK -> DialogText(if (preferences.isBlocked(peerId)) "Allow $peerName to contact you again." else "Block $peerName. Messages will be ignored locally.")
            ChatTool.CLEAR -> Unit
            ChatTool.AUTO_DELETE -> Unit
            ChatTool.REPORT -> Unit
        }
        error.value?.let { DialogText(it, color = MaterialTheme.colorScheme.error) }
    })
}
