/*
 * Decides whether one peer's chat is hidden in SecurePreferences and, while it is, covers the
 * screen with a gate: an icon, a notice, a button that opens HideChatSheet in unhide mode, and a
 * back action. The hidden flag is re-read each time the preferences flow emits, and the composable
 * returns whether the gate is being shown.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
fun HiddenChatGate(
    peerId: String,
    onBack: () -> Unit,
    preferences: SecurePreferences? = null
): Boolean {
    val context = LocalContext.current
    // When no preferences instance is passed in, one is built per context and kept across
    // recompositions.
    val securePreferences = preferences ?: remember(context) { SecurePreferences(context) }
    // Only chats that were hidden when the gate was first composed are gated;
    // their state is then re-checked whenever the chat preferences change.
    val initialHidden = remember(peerId) { securePreferences.isChatHidden(peerId) }
    // The emitted value is used only as a remember key, so each new emission forces the hidden
    // flag below to be re-read; before the first emission it is 0L.
    val preferencesVersion by securePreferences.observeChatPreferences().collectAsState(initial = 0L)
    // Example: a chat hidden at first composition shows the gate; if a later emission makes
    // isChatHidden return false, isHidden becomes false and the gate disappears.
    val isHidden = if (initialHidden) {
        remember(peerId, preferencesVersion) { securePreferences.isChatHidden(peerId) }
    } else {
        false
    }

    if (isHidden) {
        // Sheet visibility is local to the gate and resets once the gate leaves composition.
        var showHideSheet by remember { mutableStateOf(false) }
        val gateColors = AppColors
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(gateColors.surface),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.VisibilityOff,
                contentDescription = "Hidden chat",
                tint = gateColors.accent
            )
            Text(
                text = "This chat is hidden",
                modifier = Modifier.padding(16.dp)
            )
            Button(
                onClick = { showHideSheet = true },
                colors = ButtonDefaults.buttonColors(
                    containerColor = ChatFlowPrimary,
                    contentColor = Color.White
                )
            ) {
                Text(stringResource(R.string.security_questions_title))
            }
            TextButton(onClick = onBack) {
                Text(stringResource(R.string.action_back))
            }
        }
        if (showHideSheet) {
            // Dismiss and success both only close the sheet; the gate itself goes away only when
            // the re-read flag reports the chat as no longer hidden.
            HideChatSheet(
                peerIds = setOf(peerId),
                displayName = "Hidden chat",
                peerPin = peerId,
                unhide = true,
                onDismiss = { showHideSheet = false },
                onSuccess = { showHideSheet = false }
            )
        }
    }
    // The result reflects the current recomposition, so it can change as preferences update.
    return isHidden
}
