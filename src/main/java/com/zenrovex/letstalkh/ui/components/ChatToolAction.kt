/*
 * Applies a chosen chat tool. It saves the current font scale for this peer, clears the chat, or
 * flips the stored block or mute state. Any other tool does nothing here.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableFloatState
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.ChatViewModel

suspend fun runChatTool(
    tool: ChatTool,
    preferences: SecurePreferences,
    peerId: String,
    viewModel: ChatViewModel,
    fontScale: MutableFloatState
) {
    when (tool) {
        ChatTool.FONT -> preferences.setChatFontScale(peerId, fontScale.floatValue)
        ChatTool.CLEAR -> viewModel.clearChat()
        ChatTool.BLOCK -> viewModel.blockChat(!preferences.isBlocked(peerId))
        ChatTool.MUTE -> viewModel.muteChat(!preferences.isChatMuted(peerId))
        else -> Unit
    }
}
