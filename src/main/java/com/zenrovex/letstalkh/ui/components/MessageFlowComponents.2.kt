package com.zenrovex.letstalkh.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FadeMessagesScreen(
    initialDuration: Long?,
    onBack: () -> Unit,
    onActivate: suspend (Long?) -> Unit
) {
    // Keyed on initialDuration so the selection resets to the new value whenever the caller passes
    // a different one.
    var duration by remember(initialDuration) { mutableStateOf(initialDuration) }
    // Once true, this locks back navigation, the duration rows and the button. Nothing here sets
    // it back to false.
    var isActivated by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Back is ignored after activation so the confirmation delay in onActivateClick can finish and
    // call onBack itself.
    BackHandler(enabled = !isActivated, onBack = onBack)

    // Modifier order sets the colours: soft fills the whole screen and stays visible only behind
    // the navigation bar inset, while chatFlowPrimary shows behind the status bar above the
    // header.
    Column(Modifier.fillMaxSize().background(AppColors.soft).navigationBarsPadding().background(chatFlowPrimary).statusBarsPadding()) {
        MessageFlowHeader(title = "Fade Messages", onBack = { if (!isActivated) onBack() })
        Column(Modifier.fillMaxSize().background(AppColors.surface).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(Modifier.widthIn(max = 360.dp).fillMaxWidth().padding(horizontal = 26.dp), horizontalAlignment = Alignment.Start) {
                Spacer(Modifier.height(20.dp))
                Text(text = "Time-Bound Chats That Leave No Digital Footprints", style = messageTextStyle(12, FontWeight.SemiBold), lineHeight = 15.6.sp)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Enable  Fade Messages to keep your conversations temporary, your chats clean, and your privacy intact. You choose the duration, then LetsTalkh handle the rest.",
                    style = messageTextStyle(10),
                    lineHeight = 13.sp
                )
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(thickness = 0.1.dp, color = AppColors.text)
            }

            Column(Modifier.widthIn(max = 360.dp).fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.Start) {
                Spacer(Modifier.height(14.dp))
                Text("Set Message Duration", style = messageTextStyle(12, FontWeight.SemiBold))
                Spacer(Modifier.height(10.dp))
                // The trailing null entry stands for "no fade duration"
                (MessagePrivacy.fadeDurations + listOf(null)).forEach { option ->
                    Row(Modifier.fillMaxWidth().height(26.dp).clickable(enabled = !isActivated, role = Role.RadioButton) { duration = option }, verticalAlignment = Alignment.CenterVertically) {
                        // Only the selected row gets a description, because every row's label is
                        // already read from its Text.
                        MessageFlowAsset(if (duration == option) "e7a32.svg" else "17be5.svg", contentDescription = if (duration == option) "Selected " + MessagePrivacy.label(option) else null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(15.dp))
                        Text(MessagePrivacy.label(option), style = messageTextStyle())
                    }
                }
            }
            // The spacer and box heights change with the selection: 32 + 290 dp when unchanged, 0
            // + 273 dp with a -17 dp offset when changed. This shifts the artwork up to make room
            // for the button.
            Spacer(Modifier.height(if (duration == initialDuration) 32.dp else 0.dp))
            Box(Modifier.height(if (duration == initialDuration) 290.dp else 273.dp), contentAlignment = Alignment.TopStart) {
                FadeArtwork(modifier = Modifier.wrapContentSize(Alignment.TopCenter, unbounded = true).offset(y = if (duration == initialDuration) 0.dp else (-17).dp), visible = duration != null)
            }
            Spacer(Modifier.height(8.dp))
            Text("Moments That Matter. Messages That Fade. You’re In Control.", style = messageTextStyle(10).copy(fontWeight = FontWeight.ExtraLight, fontStyle = FontStyle.Italic), textAlign = TextAlign.Center)
            errorMessage?.let { Text(it, modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
            // The button only appears when the selection differs from the current setting, so
            // re-saving the same duration is not offered.
            if (duration != initialDuration) {
                Spacer(Modifier.height(14.dp))
                Button(onClick = { onActivateClick(scope, isActivated, onActivate, onBack, duration, onError = { errorMessage = it }, onActivatedChange = { isActivated = it }) }, modifier = Modifier.size(175.dp, 29.dp), enabled = !isActivated, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = chatFlowPrimary), contentPadding = PaddingValues(0.dp)) { activateButtonContent(isActivated) }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * isActivated is the value from the last composition. Steps run in order: clear the error, lock
 * the UI, apply, pause, then leave. If onActivate throws, the coroutine ends before onBack.
 */
private fun onActivateClick(
    scope: CoroutineScope,
    isActivated: Boolean,
    onActivate: suspend (Long?) -> Unit,
    onBack: () -> Unit,
    duration: Long?,
    onError: (String?) -> Unit,
    onActivatedChange: (Boolean) -> Unit
) {
    if (!isActivated) {
        scope.launch {
            onError(null)
            onActivatedChange(true)
            onActivate(duration)
            // Keeps the "Activated!" button content on screen for 1.2 s before navigating back.
            delay(1_200)
            onBack()
        }
    }
}

@Composable
private fun activateButtonContent(isActivated: Boolean) {
    // Emitted inside the Button's row, so the icon and text sit side by side.
    if (isActivated) {
        MessageFlowAsset("2ac9f.svg", contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("Activated!", style = messageTextStyle(10, FontWeight.SemiBold), color = AppColors.white)
    } else {
        Text("Activate Fade Messages", style = messageTextStyle(10, FontWeight.SemiBold), color = AppColors.white)
    }
}
