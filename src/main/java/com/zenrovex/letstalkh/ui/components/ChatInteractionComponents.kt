/*
 * Compose building blocks for a chat screen: a private-chat header bar, a typing indicator that
 * screen readers announce, a reaction picker, a reply quote, a clear-chat dialog, search controls
 * with a date picker, and a modifier that draws a scrollbar over a lazy list. Each composable
 * keeps only transient UI state in remember blocks, such as open or closed flags and the clearing
 * progress. Every real action goes back to the caller through callbacks. The clear dialog is the
 * only place that runs a coroutine: it calls the suspend onClear and waits for it before closing.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.window.Dialog

import com.zenrovex.letstalkh.data.EmojiCatalog
import com.zenrovex.letstalkh.data.MessageReactions
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import com.zenrovex.letstalkh.ui.theme.AppColors

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam

/**
 * Only the avatar and name area reacts to onProfile; the call buttons and the menu sit outside it,
 * so tapping them never opens the profile. When showCalls is false both call buttons are left out
 * entirely, while menu is always drawn last at the right end.
 */
@Composable fun PrivateChatHeader(
    name: String,
    presence: String,
    photo: String?,
    onProfile: () -> Unit,
    onVideo: () -> Unit,
    onVoice: () -> Unit,
    showCalls: Boolean = true,
    menu: @Composable () -> Unit
) {
    // The background comes before statusBarsPadding, so the colour also fills the status bar
    // inset, and height(86.dp) then sizes only the content below that inset.
    Row(
        Modifier
            .fillMaxWidth()
            .background(ChatFlowPrimary)
            .statusBarsPadding()
            .height(86.dp)
            .padding(start = 20.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this clickable area all the width the icons leave, which pushes the
        // icons and menu to the right edge.
        Row(
            Modifier
                .weight(1f)
                .clickable(onClick = onProfile),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The online flag is a case-insensitive match on "online", so "Online" or "ONLINE"
            // turns it on and any other presence text leaves it off.
            ContactAvatar(
                photo, name, size = 44.dp, backgroundColor = Color.White.copy(alpha = 0.15f),
                showOnlineIndicator = presence.equals("online", true)
            )
            Spacer(Modifier.width(16.dp))
            Column {
                Text(
                    name,
                    color = Color.White,
                    style = messageTextStyle(18),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank presence, including whitespace only, drops the second line, and the name
                // stands alone.
                if (presence.isNotBlank()) Text(
                    presence, color = Color(0xFFDCDCDC), style = messageTextStyle(12),
                    modifier = Modifier.padding(top = 3.dp), maxLines = 1
                )
            }
        }
        if (showCalls) IconButton(onClick = onVideo, modifier = Modifier.size(36.dp)) {
            videoCallIcon()
        }
        if (showCalls) IconButton(onClick = onVoice, modifier = Modifier.size(36.dp)) {
            voiceCallIcon()
        }
        menu()
    }
}

/**
 * clearAndSetSemantics replaces the children's semantics, so accessibility services read
 * announcement rather than label or the glyph. The Polite live region means a change to
 * announcement is spoken without interrupting current speech.
 */
@Composable fun ChatTypingIndicator(label: String, announcement: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 25.dp, end = 16.dp, bottom = 3.dp)
            .clearAndSetSemantics {
                contentDescription = announcement
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label, color = AppColors.muted, style = messageTextStyle(10).copy(fontStyle = FontStyle.Italic),
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Text("∞", color = AppColors.muted, style = messageTextStyle(16))
    }
}

/**
 * Tapping a quick reaction always calls onChoose with that emoji, even when it is already current,
 * so toggling is left to the caller. The browser flag is local and lasts only while the picker
 * stays composed; EmojiBrowser gets the same onChoose.
 */
@Composable fun ReactionPicker(current: String?, onChoose: (String?) -> Unit) {
    var browser by remember { mutableStateOf(false) }
    Column(
        Modifier
            .widthIn(max = 340.dp)
            .shadow(3.dp, RoundedCornerShape(28.dp))
            .background(AppColors.surface, RoundedCornerShape(28.dp))
            .border(0.5.dp, Color(0xFFE2E2E2), RoundedCornerShape(28.dp))
            .padding(5.dp)
    ) {
        // horizontalScroll lets the quick row grow past the 340dp width cap without wrapping, and
        // the browser toggle sits at the end of that scrolling row.
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            MessageReactions.quick.forEach { emoji ->
                Box(
                    Modifier
                        .size(34.dp)
                        .background(if (emoji == current) AppColors.outgoing else Color.Transparent, CircleShape)
                        .clickable(onClickLabel = "React $emoji") { onChoose(emoji) }, contentAlignment = Alignment.Center
                ) { Text(emoji, fontSize = 22.sp) }
            }
            IconButton(onClick = { browser = !browser }, modifier = Modifier.size(32.dp)) { moreReactionsIcon() }
        }
        if (browser) EmojiBrowser(onChoose)
    }
}

/**
 * The emojis of MessageReactions.more under their catalog categories, in a grid capped at 240dp
 * that scrolls on its own.
 */
@Composable fun EmojiBrowser(onChoose: (String) -> Unit) {
    LazyVerticalGrid(GridCells.Adaptive(36.dp), Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
        EmojiCatalog.categories.forEach { (category, emojis) ->
            val choices = emojis.filter { it in MessageReactions.more }
            if (choices.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(category, color = AppColors.muted, style = messageTextStyle(10), modifier = Modifier.padding(6.dp))
                }
                items(choices) { emoji ->
                    Box(
                        Modifier
                            .size(36.dp)
                            .clickable(onClickLabel = "React $emoji") { onChoose(emoji) }, contentAlignment = Alignment.Center
                    ) { Text(emoji, fontSize = 22.sp) }
                }
            }
        }
    }
}

/**
 * Only the top corners are rounded. Long press does something only when onLongClick is given, and
 * the cancel button and thumbnail, with its 8dp spacer, appear only when their parameters are
 * non-null.
 */
@Composable fun ReplyQuote(
    name: String?,
    snippet: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onCancel: (() -> Unit)? = null,
    thumbnail: (@Composable () -> Unit)? = null,
    onLongClick: (() -> Unit)? = null
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(AppColors.quote, RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            // A null name leaves out the name line entirely, while an empty string still draws an
            // empty line.
            name?.let { Text(it, style = messageTextStyle(9), maxLines = 1) }
            Text(snippet, style = messageTextStyle(12), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        thumbnail?.let { Spacer(Modifier.width(8.dp)); it() }
        onCancel?.let {
            IconButton(onClick = it, modifier = Modifier.size(24.dp)) { cancelReplyIcon() }
        }
    }
}

/**
 * mode false means clear all and true means within 24 hours, and that Boolean is passed to onClear
 * as is. While clearing is true, outside dismissal, the radios and both buttons are all disabled.
 */
@Composable fun ClearChatDialog(
    onDismiss: () -> Unit,
    onClear: suspend (Boolean) -> Unit
) {
    var mode by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    var processed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Blocking dismissal during clearing keeps the dialog composed; leaving composition would
    // cancel rememberCoroutineScope and with it the running onClear.
    Dialog(onDismissRequest = { if (!clearing) onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(AppColors.surface, RoundedCornerShape(30.dp))
                .padding(24.dp)
        ) {
            Text("Clear Chat", style = messageTextStyle(16), modifier = Modifier.padding(bottom = 18.dp))
            // Each pair maps a label to the Boolean handed to onClear; mode starts false, so
            // "Clear All" is preselected.
            listOf("Clear All" to false, "Clear Within 24 hours" to true).forEach { (label, value) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !clearing) { mode = value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = mode == value,
                        onClick = { mode = value },
                        enabled = !clearing,
                        colors = RadioButtonDefaults.colors(selectedColor = AppColors.accent, unselectedColor = AppColors.text)
                    )
                    Text(label, style = messageTextStyle(14))
                }
            }
            // processed holds the last failure message and stays until another failure replaces
            // it. An exception whose message is null sets it to null, so nothing is shown.
            processed?.let {
                Text(
                    it,
                    color = AppColors.accent,
                    style = messageTextStyle(11)
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                Button(
                    onClick = {
                        clearing = true
                        scope.launch {
                            // onDismiss runs only when onClear returns normally. On an exception
                            // the dialog stays open with the message, so the user can retry, and
                            // finally re-enables the controls on either path.
                            try {
                                onClear(mode)
                                onDismiss()
                            } catch (e: Exception) {
                                processed = e.message
                            } finally {
                                clearing = false
                            }
                        }
                    },
                    enabled = !clearing,
                    modifier = Modifier
                        .weight(1f)
                        .height(30.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26272B)),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(
                        if (clearing) "Clearing…" else "OK",
                        color = Color.White,
                        style = messageTextStyle(12)
                    )
                }
                Button(
                    onClick = onDismiss,
                    enabled = !clearing,
                    modifier = Modifier
                        .weight(1f)
                        .height(30.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26272B)),
                    contentPadding = PaddingValues(0.dp)
                ) { Text("Cancel") }
            }
        }
    }
}

/**
 * count is the number of matches and current is a zero-based index into them; navigation is left
 * to the caller through onPrevious and onNext.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ChatSearchControls(
    date: LocalDate?, count: Int, current: Int,
    onDate: (LocalDate?) -> Unit, onPrevious: () -> Unit, onNext: () -> Unit
) {
    var picker by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppColors.soft)
            .padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { picker = true }) {
            Icon(
                Icons.Default.CalendarMonth, "Search by date", tint = AppColors.accent,
                modifier = Modifier.size(19.dp)
            )
            Text(
                date?.format(DateTimeFormatter.ofPattern("d MMM yyyy")) ?: "Search by date",
                style = messageTextStyle(11), modifier = Modifier.padding(start = 7.dp)
            )
        }
        // The clear button appears only while a date is set, and it reports null to remove the
        // filter.
        if (date != null) IconButton(onClick = { onDate(null) }, modifier = Modifier.size(28.dp)) { clearDateIcon() }
        Spacer(Modifier.weight(1f))
        // The label shows a one-based position clamped to count; for example, current 4 with count
        // 3 shows "3 / 3", and count 0 shows "No results" whatever current is.
        Text(
            if (count == 0) "No results" else "${(current + 1).coerceAtMost(count)} / $count",
            style = messageTextStyle(10)
        )
        // Previous needs current > 0 and next needs current + 1 < count; with count 3 and current
        // 2, only previous is enabled.
        IconButton(onClick = onPrevious, enabled = current > 0, modifier = Modifier.size(32.dp)) { newerResultIcon() }
        IconButton(onClick = onNext, enabled = current + 1 < count, modifier = Modifier.size(32.dp)) { olderResultIcon() }
    }
    if (picker) {
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()
                ?.toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { picker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let {
                            // OK stays disabled until a day is selected; the picker closes after
                            // confirming or cancelling.
                            onDate(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                        }
                        picker = false
                    },
                    enabled = state.selectedDateMillis != null
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picker = false }) { Text("Cancel") } })
        { DatePicker(state) }
    }
}

/**
 * count is the caller's total item count; the thumb length is the visible share of it and its
 * position follows the first visible item.
 */
fun Modifier.chatScrollbar(state: LazyListState, count: Int): Modifier =
    drawWithContent {
        drawContent()
        // Zero-size content has no room for a thumb, so only the content is drawn.
        if (size.width <= 0f || size.height <= 0f) return@drawWithContent
        val layout = state.layoutInfo
        val visible = layout.visibleItemsInfo.size
        // No thumb when every item fits, nothing is laid out, or the list cannot scroll in either
        // direction.
        if (count <= visible || visible <= 0 || (!state.canScrollForward && !state.canScrollBackward)) return@drawWithContent
        val minimum = minOf(26.dp.toPx(), size.height)
        // For example, a height of 1000px with 10 visible items out of 100 gives a 100px thumb;
        // out of 1000 it would be 10px, raised to the 26dp minimum, which is itself capped at the
        // full height.
        val thumb = (size.height * visible / count).coerceIn(minimum, size.height)
        val width = minOf(3.dp.toPx(), size.width)
        val first = layout.visibleItemsInfo.first()
        // The fraction scrolled into the first item makes the thumb move smoothly inside an item;
        // the size floor of 1 avoids dividing by zero.
        val itemFraction = state.firstVisibleItemScrollOffset.toFloat() / first.size.coerceAtLeast(1)
        val firstPosition = first.index + itemFraction
        val reversed = layout.reverseLayout
        // For example, first index 45 half scrolled, with count 100 and visible 10, gives 45.5 /
        // 90 ≈ 0.51. The clamp keeps the thumb on the track when firstPosition passes count -
        // visible, and the floor of 1 guards the divisor.
        val progress = (firstPosition / (count - visible).coerceAtLeast(1)).coerceIn(0f, 1f)
        // With reverseLayout, index 0 sits at the bottom, so progress is flipped to move the thumb
        // the same way as the content.
        val normalized = if (reversed) 1f - progress else progress
        // The offset uses the track minus the thumb length, so the thumb always stays inside the
        // bounds.
        val y = (size.height - thumb) * normalized
        // A corner radius equal to the width gives the thumb rounded ends at the right edge.
        drawRoundRect(
            Color(0xFFAAAAAA).copy(alpha = 0.7f),
            topLeft = Offset(size.width - width, y),
            size = Size(width, thumb),
            cornerRadius = CornerRadius(width, width)
        )
    }

// Video call icon
val videoCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Videocam,
        contentDescription = "Video call",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

// Voice call icon
val voiceCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Call,
        contentDescription = "Voice call",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}

// More reactions button icon (add circle)
val moreReactionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AddCircle,
        contentDescription = "More reactions",
        tint = AppColors.muted
    )
}

// Reply bar cancel icon
val cancelReplyIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cancel reply",
        modifier = Modifier.size(16.dp)
    )
}

/**
 * Typed as a RowScope lambda so it can be passed straight into a button's content slot. The
 * explicit white colour overrides the colour the button would otherwise give.
 */
private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.White, style = messageTextStyle(size = 12))
}

// Search bar UI
val clearDateIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Clear date",
        modifier = Modifier.size(16.dp)
    )
}

/**
 * The down arrow stands for newer results. Keep the arrow and its description paired if either
 * changes.
 */
val newerResultIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Newer result"
    )
}

/**
 * The up arrow steps to older results, mirroring newerResultIcon.
 */
val olderResultIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = "Older result"
    )
}

// Text button labels
val selectButtonText: @Composable RowScope.() -> Unit = {
    Text("Select")
}

/**
 * Sets no colour or style, so it takes the text colour and style of the button it sits in, unlike
 * cancelButtonText.
 */
val cancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
