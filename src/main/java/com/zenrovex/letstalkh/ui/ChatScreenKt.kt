/*
 * Holds the fixed pieces of the chat screen as private top-level composable lambdas: icons with
 * their accessibility labels, sizes and tints, and text for titles, dialog bodies, menu entries
 * and buttons. Each val can be passed directly as a slot argument to a Material3 component. Two
 * shapes appear: plain () -> Unit for icon, title, body and menu slots, and RowScope.() -> Unit
 * for button content. None reads screen state or takes parameters, so they share no state and need
 * no call order. Their only runtime inputs are drawable resources, AppColors and the
 * messageTextStyle helper, all read when a lambda runs.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Composable slot content lambdas for [ChatScreen].
 *
 * Icons, text labels and button slots that capture nothing are kept as
 * file-level vals so each recomposition passes the same object.
 */
private val messageIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Chat, "Message", tint = Color.White)
}

/**
 * With no modifier, Icon uses its default 24 dp size; only the slots below that pass Modifier.size
 * draw smaller.
 */
private val callIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Phone, "Call", tint = Color.White)
}

private val videoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Videocam, "Video", tint = Color.White)
}

/**
 * Text labels that set no style take the ambient LocalTextStyle, so a title or button label picks
 * up the styling of the dialog or button it is placed in.
 */
private val autoTranslateSettingsTitle: @Composable () -> Unit = {
    Text("Auto-Translate Settings")
}

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so this can be passed
 * straight in as button content; the Text ignores the receiver.
 */
private val allChatsButtonText: @Composable RowScope.() -> Unit = {
    Text("All Chats")
}

private val thisChatOnlyButtonText: @Composable RowScope.() -> Unit = {
    Text("This Chat Only")
}

private val setChatLanguageText: @Composable () -> Unit = {
    Text("Set Chat Language")
}

private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close")
}

private val notificationSettingsText: @Composable () -> Unit = {
    Text("Notification Settings")
}

private val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save")
}

/**
 * Uses the same ArrowBack image as closeSearchIcon and backIcon, so only the contentDescription,
 * which screen readers announce, tells them apart.
 */
private val cancelSelectionIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Cancel selection",
        tint = Color.White,
    )
}

/**
 * 20 dp is smaller than Icon's 24 dp default, and the action icons from here through forwardIcon
 * all share that size.
 */
private val copySelectedIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ContentCopy,
        "Copy selected messages",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val replyIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Reply,
        "Reply",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

/**
 * painterResource loads the drawable by resource ID and may only be called during composition, so
 * it has to run inside the lambda rather than in a plain top-level val. The white tint replaces
 * the drawable's own colors and keeps its alpha.
 */
private val translateIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.translate),
        "Translate",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val voiceToTextIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.voicetotext),
        "Voice to Text",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val textToVoiceIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.texttovoice),
        "Text to Voice",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        "Delete",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val forwardIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Forward,
        "Forward",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

private val retryLocationButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry location")
}

private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text("Done")
}

/**
 * Same Delete image as deleteIcon, but with its own label and a fixed non-white tint, so the two
 * cannot be swapped without changing how they look.
 */
private val deleteRecordingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        "Delete recording",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFD32F2F),
    )
}

private val sendVoiceNoteIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        "Send voice note",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}

/**
 * AppColors.text is read each time the lambda runs rather than once when the file loads. At 22 dp
 * this icon sits between the 20 dp action icons and the 24 dp default.
 */
private val attachmentsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.AddCircleOutline,
        "Attachments",
        modifier = Modifier.size(22.dp),
        tint = AppColors.text,
    )
}

/**
 * Image applies no tint, so the send drawable keeps its own colors, unlike the Icon slots; its
 * "Send" description is still announced.
 */
private val sendImage: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.sendbutton),
        contentDescription = "Send",
        modifier = Modifier.size(24.dp),
    )
}

private val retryDownloadButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry download")
}

/**
 * No tint is given, so Icon falls back to LocalContentColor from the surrounding container instead
 * of the white used elsewhere.
 */
private val previewAudioIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, "Preview audio")
}

private val previousButtonText: @Composable RowScope.() -> Unit = {
    Text("Previous")
}

private val nextButtonText: @Composable RowScope.() -> Unit = {
    Text("Next")
}

/**
 * Same text as doneButtonText but a separate lambda, so changing one label leaves the other
 * untouched.
 */
private val doneSettingsButtonText: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val closeSearchIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close search", tint = Color.White)
}

/**
 * The explicit color argument takes precedence over any color set in the style from
 * messageTextStyle(14). White at 0.7 alpha renders as a dimmed white.
 */
private val keywordPlaceholderText: @Composable () -> Unit = {
    Text(
        "Keyword or sentence",
        color = Color.White.copy(alpha = 0.7f),
        style = messageTextStyle(14),
    )
}

private val clearKeywordsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Clear keywords", tint = Color.White)
}

/**
 * The 14 dp padding is on the Text's own modifier, so it adds space around the text inside
 * whatever parent holds it. The explicit size and weight override the ambient style.
 * TextAlign.Center only shows when the text wraps or is narrower than its box.
 */
private val blockedNotice: @Composable () -> Unit = {
    Text(
        "🚫 You have blocked this user. Tap to Unblock.",
        modifier = Modifier.padding(14.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

private val viewMembershipButtonText: @Composable RowScope.() -> Unit = {
    Text("View membership and permissions")
}

/**
 * Both parts of the message and the separator are one Text, so the whole line acts as a single
 * button label.
 */
private val repairEncryptionText: @Composable RowScope.() -> Unit = {
    Text("Message could not be decrypted · Repair encryption")
}

private val shareContactTitle: @Composable () -> Unit = {
    Text("Share contact?")
}

private val sendContactButtonText: @Composable RowScope.() -> Unit = {
    Text("Send contact")
}

/**
 * One of three separate "Cancel" lambdas, together with cancelExitButtonText and
 * cancelTranscribeButtonText.
 */
private val cancelContactButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", tint = Color.White)
}

private val leaveGroupBody: @Composable () -> Unit = {
    Text("You will no longer receive new messages from this group.")
}

private val exitGroupTitle: @Composable () -> Unit = {
    Text("Exit group?")
}

private val exitButtonText: @Composable RowScope.() -> Unit = {
    Text("Exit")
}

private val cancelExitButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val transcribeTitle: @Composable () -> Unit = {
    Text("Transcribe this voice note?")
}

/**
 * A single Text with no maxLines limit, so the long notice wraps over as many lines as the dialog
 * body allows.
 */
private val transcribeDisclaimerText: @Composable () -> Unit = {
    Text("LetsTalkh will decrypt this note on your phone and send it over HTTPS to its VPS. The server processes the audio and text in memory. Your chat saves the transcript on this phone.")
}

private val transcribeButtonText: @Composable RowScope.() -> Unit = {
    Text("Transcribe")
}

private val cancelTranscribeButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Same image and tint as closeSearchIcon; only the description differs.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "More", tint = Color.White)
}

private val notificationsText: @Composable () -> Unit = {
    Text("Notifications")
}

private val reportText: @Composable () -> Unit = {
    Text("Report")
}

/**
 * A plain () -> Unit, like notificationsText and reportText, so it fits a menu item's text
 * parameter rather than a button's RowScope content.
 */
private val hideChatText: @Composable () -> Unit = {
    Text("Hide chat")
}
