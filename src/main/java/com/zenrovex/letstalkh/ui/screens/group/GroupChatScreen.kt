/*
 * Shows a group conversation by handing everything to the shared ChatScreen, driven by a
 * ChatViewModel that Hilt supplies unless the caller passes one in. Navigation, back and
 * shared-contact callbacks pass straight through, while call requests are turned into group calls.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.runtime.Composable
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.call.VoiceCallManager
import com.zenrovex.letstalkh.ui.ChatScreen
import com.zenrovex.letstalkh.ui.ChatViewModel

/** Group chat — reuses the whole ChatScreen via ChatViewModel. */
@Composable
fun GroupChatScreen(
    onBack: () -> Unit,
    onNavigateToGroupInfo: (String) -> Unit,
    onNavigateToGroupSettings: (String) -> Unit,
    onAddMembers: (String) -> Unit = {},
    callManager: VoiceCallManager,
    onGroupCall: (String, Boolean) -> Unit,
    onOpenSharedContact: (String, Boolean) -> Unit,
    viewModel: ChatViewModel = hiltViewModel()
) {
    // The call lambda reads viewModel.activePeerId only when a call starts, so onGroupCall
    // receives the id the view model holds at that moment, plus the video flag.
    ChatScreen(
        model = viewModel,
        callManager = callManager,
        title = "",
        onBack = onBack,
        onNavigateToGroupInfo = onNavigateToGroupInfo,
        onStartCall = { isVideo -> onGroupCall(viewModel.activePeerId, isVideo) },
        onOpenSharedContact = onOpenSharedContact,
    )
}
