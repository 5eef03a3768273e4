/*
 * Builds the Compose screens and dialogs of a message-privacy flow: a coloured header bar, a
 * screen for choosing and activating a fade duration, a month-grid date picker that starts at
 * today, and a three-wheel 12-hour time picker. MessageFlowAsset loads SVGs from the app's assets
 * through Coil, and messageTextStyle takes its font from LocalChatFont, so every screen below
 * depends on both. FadeMessagesScreen keeps the selected duration and an activation lock in
 * remembered state. Its button starts a coroutine that calls onActivate, then pauses and calls
 * onBack, or shows an error and unlocks if the call throws. The pickers create their state holders
 * in an outer composable and pass them to content composables, which read and write them directly.
 * scheduleTimestamp turns a chosen date and time into epoch milliseconds.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.AppTypography
import com.zenrovex.letstalkh.ui.theme.ColorPalette
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.ui.draw.rotate
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import com.zenrovex.letstalkh.data.MessagePrivacy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.IconButton
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import com.zenrovex.letstalkh.R
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.abs
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Static local: providing a different font recomposes the whole subtree under the provider.
 * Without a provider, ChatFlowFont is used.
 */
val LocalChatFont: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { ChatFlowFont }

/**
 * Takes a bare file name and appends it to the message_flow asset folder path. It hands Coil an
 * SVG-decoding request and lets AsyncImage load and draw it. A null description makes the image
 * silent to screen readers.
 */
@Composable
fun MessageFlowAsset(
    file: String,
    description: String?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data("file:///android_asset/message_flow/$file")
        .decoderFactory(SvgDecoder.Factory())
        .build()
    // This asset is tinted to the muted color in the dark theme.
    val colorFilter = if (file == "62109.svg" && AppColors.dark) {
        ColorFilter.tint(AppColors.muted)
    } else {
        // With no filter, the SVG keeps its own colours.
        null
    }

    AsyncImage(
        model = request,
        contentDescription = description,
        modifier = modifier,
        colorFilter = colorFilter
    )
}

/**
 * This is composable only because it reads LocalChatFont.current, so it can be called only during
 * composition. Color.Unspecified lets a Text's own color argument or the surrounding content
 * colour apply. Sizes are in sp and default to 12 sp, normal weight, with letter spacing forced to
 * zero.
 */
@Composable
fun messageTextStyle(
    size: Int = 12,
    weight: FontWeight = FontWeight.Normal
): TextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = LocalChatFont.current,
    letterSpacing = 0.sp
)

/**
 * Draws a fixed 59 dp bar in the flow's primary colour: a back target, a 20 dp gap, the title and
 * an optional trailing slot. The title takes all remaining width through weight(1f), so trailing
 * content is pushed against the right padding.
 */
@Composable
fun MessageFlowHeader(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(59.dp)
            .background(ChatFlowPrimary)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The 27×44 dp box is larger than the 17 dp icon, so the tap area is taller than the
        // glyph. onClickLabel gives accessibility services a name for the click action.
        Box(
            modifier = Modifier
                .size(width = 27.dp, height = 44.dp)
                .clickable(onClickLabel = "Back", onClick = onBack),
            contentAlignment = Alignment.CenterStart
        ) {
            MessageFlowAsset(
                file = "82f11.svg",
                description = "Back",
                modifier = Modifier.size(17.dp)
            )
        }
        Spacer(Modifier.width(20.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = messageTextStyle(size = 16, weight = FontWeight.SemiBold),
            color = Color(0xFFEEEEEE)
        )
        // When trailing is null, nothing is drawn after the title.
        trailing?.invoke()
    }
}

/**
 * initialDuration is the setting already in force, with null meaning no fade. The Activate button
 * exists only while the selection differs from it, and the artwork layout below changes at the
 * same moment. onActivate is suspending and may throw. Its failure is shown on this screen, and
 * its success leads to onBack after a pause.
 */
@Composable
fun FadeMessagesScreen(
    initialDuration: Long?,
    onBack: () -> Unit,
    onActivate: suspend (Long?) -> Unit
) {
    // Keying remember on initialDuration resets the selection whenever the caller passes a
    // different initial value, which drops any unsaved choice.
    var duration by remember(initialDuration) { mutableStateOf(initialDuration) }
    // Once true, this locks back navigation, the duration rows and the button. It is set back to
    // false only when activation fails.
    var isActivated by remember { mutableStateOf(false) }
    // Holds the text of the last failed activation. A null value hides the error line.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition. Leaving the screen cancels a running activation,
    // which is why onActivateClick rethrows CancellationException instead of reporting it.
    val scope = rememberCoroutineScope()

    // The handler is enabled only before activation, so a system back calls onBack only while the
    // screen is unlocked.
    BackHandler(enabled = !isActivated, onBack = onBack)

    // Modifier order sets the colours: soft fills the whole screen and stays visible only behind
    // the navigation bar inset, while ChatFlowPrimary shows behind the status bar above the
    // header.
    Column(Modifier.fillMaxSize().background(AppColors.soft).navigationBarsPadding().background(ChatFlowPrimary).statusBarsPadding()) {
        // The header's back arrow makes the same isActivated check as the BackHandler, so both
        // ways back behave alike.
        MessageFlowHeader(title = "Fade Messages", onBack = { if (!isActivated) onBack() })
        // The inner column scrolls so the whole screen fits on short displays. fillMaxSize
        // stretches the surface colour under the remaining space.
        Column(Modifier.fillMaxSize().background(AppColors.surface).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            // widthIn(max = 360.dp) placed before fillMaxWidth caps the block at 360 dp on wide
            // screens while it still fills narrower ones. The parent's CenterHorizontally then
            // centres the capped block.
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
                        // Each row is a radio-style target that sets duration to its option. The
                        // icon switches assets by comparing the option with the current selection.
                        // Long? values compare by value, and null matches only the trailing null
                        // entry. Only the selected row gets a description, so a screen reader
                        // hears "Selected" followed by that row's label.
                        MessageFlowAsset(if (duration == option) "e7a32.svg" else "17be5.svg", description = if (duration == option) "Selected " + MessagePrivacy.label(option) else null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(15.dp))
                        Text(MessagePrivacy.label(option), style = messageTextStyle())
                    }
                }
            }
            // With no pending change, a 32 dp spacer and a 290 dp box hold the artwork lower. Once
            // the selection differs, for example the initial 24-hour value changed to null, the
            // spacer drops to 0 dp, the box to 273 dp, and the artwork moves up 17 dp to make room
            // for the button below.
            Spacer(Modifier.height(if (duration == initialDuration) 32.dp else 0.dp))
            Box(Modifier.height(if (duration == initialDuration) 290.dp else 273.dp), contentAlignment = Alignment.TopStart) {
                // wrapContentSize with unbounded = true lets the artwork measure at its natural
                // size even when that exceeds the box, so it overflows rather than being squeezed.
                // active is false only when the no-fade option is selected.
                FadeArtwork(modifier = Modifier.wrapContentSize(Alignment.TopCenter, unbounded = true).offset(y = if (duration == initialDuration) 0.dp else (-17).dp), active = duration != null)
            }
            Spacer(Modifier.height(8.dp))
            Text("Moments That Matter. Messages That Fade. You’re In Control.", style = messageTextStyle(10).copy(fontWeight = FontWeight.ExtraLight, fontStyle = FontStyle.Italic), textAlign = TextAlign.Center)
            // The error sits under the tagline until the next activation attempt clears it.
            errorMessage?.let { Text(it, modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
            // Picking the initial value again hides the button. During the post-activation pause
            // the selection still differs, so the button stays visible with its "Activated!"
            // content.
            if (duration != initialDuration) {
                Spacer(Modifier.height(14.dp))
                // isActivated is passed as read in this composition, and onActivateClick returns
                // early when it is already true. enabled = !isActivated also greys the button out.
                // The two lambdas write the outcome back into this composable's state.
                Button(onClick = { onActivateClick(scope, isActivated, onActivate, onBack, duration, onError = { errorMessage = it }, onActivatedChange = { isActivated = it }) }, modifier = Modifier.size(175.dp, 29.dp), enabled = !isActivated, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary), contentPadding = PaddingValues(0.dp)) { activateButtonContent(isActivated) }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * isActivated is the value from the last composition. Steps run in order: clear the error, lock
 * the UI, apply, pause, then leave. If onActivate throws, the error is shown, the UI unlocks and
 * the coroutine ends before onBack.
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
    // A click that arrives while the screen is locked launches nothing.
    if (!isActivated) {
        scope.launch {
            // Clearing first removes the message left by an earlier failed attempt before the new
            // one starts.
            onError(null)
            // The lock is set before the suspending call so that the rows, back navigation and
            // button stay disabled for its whole run.
            onActivatedChange(true)
            try {
                onActivate(duration)
            } catch (e: CancellationException) {
                // Cancellation comes from the screen leaving composition. Catching it as a normal
                // failure would show an error and unlock a screen that is already gone.
                throw e
            } catch (e: Exception) {
                // A thrown exception with a null message falls back to the fixed text.
                onError(e.message ?: "Could not turn on Fade Messages")
                onActivatedChange(false)
                // Returning here skips the pause and onBack, so the user stays on the screen and
                // can retry.
                return@launch
            }
            // The 1.2-second pause keeps the "Activated!" label on screen before leaving.
            // isActivated stays true meanwhile, so nothing can be changed during the pause.
            delay(1_200)
            onBack()
        }
    }
}

/**
 * This is called inside the Button's content lambda, so the icon, spacer and text it emits are
 * laid out in the button's row.
 */
@Composable
private fun activateButtonContent(isActivated: Boolean) {
    if (isActivated) {
        MessageFlowAsset("2ac9f.svg", description = null)
        Spacer(Modifier.width(6.dp))
        Text("Activated!", style = messageTextStyle(10, FontWeight.SemiBold), color = Color.White)
    } else {
        Text("Activate Fade Messages", style = messageTextStyle(10, FontWeight.SemiBold), color = Color.White)
    }
}

/**
 * These state helpers only get or set .value. Reading .value during composition subscribes the
 * caller to later writes, so those reads recompose when the value changes.
 */
internal fun readLongState(state: MutableState<Long?>): Long? {
    return state.value
}

internal fun writeLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readStringState(state: MutableState<String>): String {
    return state.value
}

// Body of the coroutine started by the Activate button.
private fun activationJob(
    onActivate: suspend (Long?) -> Unit,
    onDone: () -> Unit,
    selectionState: MutableState<Long?>,
    errorState: MutableState<String>,
    activatingState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    runCatching {
        // The selection is read when the coroutine body runs, not when the button was clicked. A
        // write between the click and the start of the body is therefore the value that gets sent.
        onActivate(readLongState(selectionState))
    }.onSuccess {
        // onDone runs only after onActivate returns normally.
        onDone()
    }.onFailure {
            // A failure stores the error message, or the fallback text if it has none. In both
            // outcomes the activating flag is written back to false afterwards, so the flag marks
            // only the time the call is running.
            error ->
        errorState.value = error.message ?: "Could not turn on Fade Messages"
    }
    writeBooleanState(activatingState, false)
}

// Leaving the screen is ignored while an activation is running.
private fun backUnlessActivating(
    onBack: () -> Unit,
    activatingState: MutableState<Boolean>,
) {
    // The flag is read at the moment of the back request rather than captured earlier, so it
    // reflects the latest write from startActivation or activationJob.
    if (!readBooleanState(activatingState)) {
        onBack()
    }
}

private fun selectOption(
    value: Long?,
    selectionState: MutableState<Long?>,
) {
    // Writing the state recomposes every reader of the selection, which moves the radio marks to
    // the new row.
    writeLongState(selectionState, value)
}

private fun startActivation(
    scope: CoroutineScope,
    activatingState: MutableState<Boolean>,
    onActivate: suspend (Long?) -> Unit,
    onDone: () -> Unit,
    selectionState: MutableState<Long?>,
    errorState: MutableState<String>,
) {
    // The flag is set synchronously before the launch, so a label reading activatingState shows
    // "Activating…" from the next frame. activationJob clears the flag when the call ends.
    writeBooleanState(activatingState, true)
    // The block argument is the suspend lambda built by activationJob, which becomes the body of
    // the launched coroutine.
    scope.launch(block = activationJob(onActivate, onDone, selectionState, errorState, activatingState))
}

@Composable
private fun RowScope.activateButtonLabel(activatingState: MutableState<Boolean>) {
    // Reading the flag here during composition makes the label recompose when the flag flips.
    Text(
        text = if (readBooleanState(activatingState)) "Activating…" else "Activate",
        color = Color.White,
        style = messageTextStyle(14),
    )
}

/**
 * Seconds and nanoseconds are dropped before the zone is applied, so 14:30:45.5 converts as
 * 14:30:00.000 and the result is always a whole minute. ZonedDateTime.of moves a local time that
 * falls in a daylight-saving gap later by the gap's length, and it takes the earlier offset for a
 * time that falls in an overlap.
 */
fun scheduleTimestamp(
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId = ZoneId.systemDefault(),
): Long = ZonedDateTime.of(date, time.withSecond(0).withNano(0), zone).toInstant().toEpochMilli()

/**
 * today is read again on each recomposition. visibleMonth is remembered without keys, so it starts
 * at the month of initial, or of today, and keeps the user's navigation across recompositions.
 * Picking a day only calls onSelect, so closing the dialog is left to the caller. A tap outside
 * the dialog or a back press calls onDismiss.
 */
@Composable
fun FutureDatePicker(
    initial: LocalDate?,
    onDismiss: () -> Unit,
    onSelect: (LocalDate) -> Unit,
) {
    val today = LocalDate.now()
    val visibleMonth = remember { mutableStateOf(YearMonth.from(initial ?: today)) }
    Dialog(onDismissRequest = onDismiss) {
        // The arguments are positional: onDismiss becomes onCancelDate, visibleMonth becomes
        // monthState, onSelect becomes onDateSelected, and initial becomes selectedDate.
        FutureDatePickerContent(onDismiss, today, visibleMonth, onSelect, initial)
    }
}

private fun readYearMonthState(state: MutableState<YearMonth>): YearMonth {
    return state.value
}

private fun setSelectedMonth(state: MutableState<YearMonth>, value: YearMonth) {
    state.value = value
}

// Month arrow of the date picker: points left at rotation 0, right at 180.
@Composable
private fun ArrowGlyph(rotation: Float, color: Color) {
    // Because the icon is auto-mirrored, it is flipped in right-to-left layouts, which reverses
    // both directions there.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, modifier = Modifier.rotate(rotation), tint = color)
}

// Content of the future date picker: the month header, the weekday names, the grid of days and the
// cancel button.
@Composable
private fun FutureDatePickerContent(
    onCancelDate: () -> Unit,
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    onDateSelected: (LocalDate) -> Unit,
    selectedDate: LocalDate?
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .width(307.dp)
                .height(332.dp)
                .background(AppColors.surface, RoundedCornerShape(10.dp))
                .padding(20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back arrow is enabled only while the shown month is after today's month, so
                // navigation cannot go before the current month. The forward arrow has no limit.
                IconButton(
                    onClick = { monthState.value = monthState.value.minusMonths(1) },
                    modifier = Modifier.size(24.dp),
                    enabled = monthState.value > YearMonth.from(today)
                ) {
                    ArrowGlyph(rotation = 0f, color = AppColors.text)
                }
                // ofPattern uses the default locale, so the header shows the full month name in
                // that language and a four-digit year.
                Text(
                    text = monthState.value.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = messageTextStyle(14, FontWeight.SemiBold)
                )
                IconButton(
                    onClick = { monthState.value = monthState.value.plusMonths(1) },
                    modifier = Modifier.size(24.dp)
                ) {
                    ArrowGlyph(rotation = 180f, color = Color(0xFFCDCACA))
                }
            }
            Spacer(modifier = Modifier.height(22.dp))
            Row {
                // The week starts on Sunday. Indexes 0 and 6, Sunday and Saturday, are drawn in
                // red.
                listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").forEachIndexed { index, day ->
                    Text(
                        text = day,
                        modifier = Modifier.weight(1f),
                        color = if (index == 0 || index == 6) Color(0xFFFF4C4C) else AppColors.text,
                        textAlign = TextAlign.Center,
                        style = messageTextStyle()
                    )
                }
            }
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday. The remainder by 7 maps
            // Sunday to 0 and Monday to 1, which matches the Sunday-first columns. A month that
            // starts on a Wednesday (value 3) puts day 1 in column 3.
            val firstDayOfWeek = monthState.value.atDay(1).dayOfWeek.value % 7
            // Six rows of seven cells always fit a month. The largest case is an offset of 6 plus
            // 31 days, which is 37 cells out of 42.
            repeat(6) { week ->
                Row(modifier = Modifier.fillMaxWidth().height(36.dp)) {
                    repeat(7) { dayOfWeek ->
                        val dayNumber = week * 7 + dayOfWeek - firstDayOfWeek + 1
                        val dateForCell = if (dayNumber in 1..monthState.value.lengthOfMonth()) {
                            monthState.value.atDay(dayNumber)
                        } else {
                            null
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .then(
                                    if (dateForCell != null && !dateForCell.isBefore(today)) {
                                        // Only in-month cells dated today or later get a click
                                        // handler. Past days stay visible but do nothing when
                                        // tapped.
                                        Modifier.clickable { onDateSelected(dateForCell) }
                                    } else {
                                        Modifier
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (dateForCell != null) {
                                Text(
                                    text = dayNumber.toString(),
                                    color = when {
                                        // The order of the branches matters. A past date equal to
                                        // selectedDate still shows in the border colour, because
                                        // the isBefore check runs first.
                                        dateForCell.isBefore(today) -> AppColors.border
                                        dateForCell == selectedDate -> ChatFlowPrimary
                                        else -> AppColors.muted
                                    },
                                    style = messageTextStyle()
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The cancel target below the grid calls onCancelDate, which is the dialog's
            // onDismiss.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clickable(onClick = onCancelDate),
                contentAlignment = Alignment.TopStart
            ) {
                MessageFlowAsset(
                    "2089d.svg",
                    "Cancel date",
                    modifier = Modifier.size(36.dp)
                )
            }
        }
    }
}

/**
 * YearMonth arithmetic rolls the year, so stepping back from January gives December of the
 * previous year, and stepping forward from December gives January of the next year.
 */
internal fun previousMonth(state: MutableState<YearMonth>) {
    setSelectedMonth(state, readYearMonthState(state).minusMonths(1))
}

internal fun nextMonth(state: MutableState<YearMonth>) {
    setSelectedMonth(state, readYearMonthState(state).plusMonths(1))
}

internal fun selectDate(onSelect: (LocalDate) -> Unit, date: LocalDate) {
    onSelect(date)
}

/**
 * currentTime is recomputed on each recomposition, but all the states are remembered once, so only
 * the first value counts. The 24-hour hour is split into a 12-hour value and an AM/PM flag. For
 * example, 00:15 becomes 12, 15 and AM, while 13:05 becomes 1, 05 and PM.
 */
@Composable
fun FutureTimePicker(
    initial: LocalTime?,
    onDismiss: () -> Unit,
    onSelect: (LocalTime) -> Unit
) {
    val currentTime = initial ?: LocalTime.now()
    val hour = remember {
        // 12-hour clock: midnight and noon show as 12
        val h = currentTime.hour % 12
        mutableIntStateOf(if (h == 0) 12 else h)
    }
    val minute = remember { mutableIntStateOf(currentTime.minute) }
    val isPm = remember { mutableStateOf(currentTime.hour >= 12) }
    // There is one scrolling flag per wheel. TimeWheel writes it through onScrolling, and
    // FutureTimePickerContent combines the three to disable the confirm button.
    val isHourStep = remember { mutableStateOf(false) }
    val isMinuteStep = remember { mutableStateOf(false) }
    val isPeriodStep = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        FutureTimePickerContent(
            hourState = hour,
            hourScrolling = isHourStep,
            minuteState = minute,
            minuteScrolling = isMinuteStep,
            pmState = isPm,
            pmScrolling = isPeriodStep,
            onTimeSelected = onSelect,
            onCancel = onDismiss
        )
    }
}

/**
 * These getters and setters only get or set the holder's value.
 */
private fun hour(state: MutableIntState): Int = state.intValue

private fun minute(state: MutableIntState): Int = state.intValue

private fun isPm(state: MutableState<Boolean>): Boolean = state.value

private fun setIsPm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHourStep(state: MutableState<Boolean>): Boolean = state.value

private fun setIsHourStep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMinuteStep(state: MutableState<Boolean>): Boolean = state.value

private fun setIsMinuteStep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPeriodStep(state: MutableState<Boolean>): Boolean = state.value

private fun setIsPeriodStep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun FutureTimePickerContent(
    hourState: MutableIntState,
    hourScrolling: MutableState<Boolean>,
    minuteState: MutableIntState,
    minuteScrolling: MutableState<Boolean>,
    pmState: MutableState<Boolean>,
    pmScrolling: MutableState<Boolean>,
    onTimeSelected: (LocalTime) -> Unit,
    onCancel: () -> Unit
) {
    // Display wheel picker for future time selection
    Column(
        modifier = Modifier
            .padding(top = 80.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each wheel reports a value only after it settles or is tapped. The AM/PM wheel works on
        // 0 and 1 and maps them to the boolean state and to its "AM" and "PM" labels.
        Row(
            modifier = Modifier
                .width(291.dp)
                .height(164.dp)
                .background(AppColors.surface, RoundedCornerShape(12.dp))
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Hour wheel
            TimeWheel(
                values = (1..12).toList(),
                selected = hourState.intValue,
                onSelect = { hourState.intValue = it },
                modifier = Modifier.weight(1f),
                description = "Hour",
                onScrolling = { hourScrolling.value = it }
            )
            Text(":", style = messageTextStyle(24))
            // Minute wheel
            TimeWheel(
                values = (0..59).toList(),
                selected = minuteState.intValue,
                onSelect = { minuteState.intValue = it },
                modifier = Modifier.weight(1f),
                pad = true,
                description = "Minute",
                onScrolling = { minuteScrolling.value = it }
            )
            // AM/PM wheel
            TimeWheel(
                values = listOf(0, 1),
                selected = if (pmState.value) 1 else 0,
                onSelect = { pmState.value = it == 1 },
                label = { if (it == 1) "PM" else "AM" },
                modifier = Modifier.weight(1f),
                description = "AM or PM",
                onScrolling = { pmScrolling.value = it }
            )
        }

        Spacer(modifier = Modifier.height(28.dp))

        // Action buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(25.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
        ) {
            // Confirm button, disabled while any wheel is still scrolling
            val isAnyScrolling = hourScrolling.value || minuteScrolling.value || pmScrolling.value
            // The hour is converted back with h % 12, plus 12 for PM. So 12 AM becomes 0, 12 PM
            // becomes 12 and 7 PM becomes 19. The button is disabled while a wheel is still
            // moving, because the selection is written only once the wheel stops. Confirming only
            // calls onTimeSelected, so closing the dialog is left to the caller.
            IconButton(
                onClick = {
                    val hour24 = hourState.intValue % 12 + (if (pmState.value) 12 else 0)
                    val minute = minuteState.intValue
                    onTimeSelected(LocalTime.of(hour24, minute))
                },
                modifier = Modifier
                    .size(45.dp)
                    .background(ChatFlowPrimary, shape = CircleShape),
                enabled = !isAnyScrolling
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_check_circle),
                    contentDescription = "Confirm",
                    tint = Color.White
                )
            }

            // Cancel button
            IconButton(
                onClick = onCancel,
                modifier = Modifier
                    .size(45.dp)
                    .background(Color.Black, shape = CircleShape)
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_cancel),
                    contentDescription = "Cancel",
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Shows the values three times in a snapping LazyColumn inside a 132 dp box, which is three 44 dp
 * rows. The item in the middle row is the selection. A settled scroll reports the item nearest the
 * centre, and a tap reports its value at once and then scrolls it into the middle.
 */
@Composable
private fun TimeWheel(
    values: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
    pad: Boolean = false,
    label: ((Int) -> String)? = null,
    description: String,
    onScrolling: (Boolean) -> Unit = {},
) {
    // Three copies of the values; the wheel starts in the middle copy.
    val repeated = remember(values) {
        // Three copies leave room to scroll both up and down from the middle copy. Scrolling stops
        // at the outer ends.
        values + values + values
    }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = values.size + values.indexOf(selected).coerceAtLeast(0),
    )
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-running effects keyed on listState call the newest
    // lambdas without restarting.
    val currentSelect by rememberUpdatedState(onSelect)
    val currentScrolling by rememberUpdatedState(onScrolling)

    LaunchedEffect(listState) {
        // snapshotFlow emits only when the value changes, so onScrolling is called once when
        // movement starts and once when it stops.
        snapshotFlow { listState.isScrollInProgress }
            .collect { currentScrolling(it) }
    }

    // Once scrolling stops, report the item nearest to the viewport center.
    LaunchedEffect(listState) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            // The centre and the item offsets use the list's own coordinates, which include the
            // content padding. The item whose midpoint is nearest to the centre is the one in the
            // middle band.
            val center = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
            if (listState.isScrollInProgress) {
                // Emitting null while scrolling keeps values from being reported in the middle of
                // a gesture or fling.
                null
            } else {
                layoutInfo.visibleItemsInfo.minByOrNull { item ->
                    abs(item.offset + item.size / 2 - center)
                }?.index
            }
        }.collect { index ->
            if (index != null) currentSelect(repeated[index])
        }
    }

    Box(
        modifier = modifier
            .height(132.dp)
            .semantics { contentDescription = description }
    ) {
        // The white 44 dp rounded band marks the selection row. It is drawn before the list, so
        // the list items sit on top of it.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(44.dp)
                .drawBehind {
                    drawRoundRect(
                        color = Color.White,
                        size = Size(size.width, size.height),
                        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx())
                    )
                }
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = rememberSnapFlingBehavior(listState)
        ) {
            items(repeated.size) { index ->
                val value = repeated[index]
                // active compares values, not indexes, so all three copies of the selected value
                // get the active style.
                val active = value == selected

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clickable {
                            // The tap reports the value first. animateScrollToItem then moves the
                            // item to the start of the content area, which is the middle band, and
                            // the settle collector reports the same value again once the animation
                            // stops.
                            currentSelect(value)
                            scope.launch {
                                listState.animateScrollToItem(index)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label?.invoke(value) ?: if (pad) "%02d".format(value) else value.toString(),
                        style = if (active) AppTypography.UserDisplay else AppTypography.ListHeading,
                        color = if (active && label != null) ColorPalette.StatusActive
                        else if (active) ColorPalette.Primary
                        else ColorPalette.Tertiary,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

// Thin divider lines along the top and bottom edge of the time wheel.
private fun DrawScope.drawTimeWheelDividers() {
    // The lines are drawn at y = 0 and at y = size.height. The 0.5 dp stroke is converted to
    // pixels with the DrawScope's density.
    drawLine(
        color = Color(0xFFC4C4C4),
        start = Offset.Zero,
        end = Offset(size.width, 0f),
        strokeWidth = 0.5.dp.toPx()
    )
    drawLine(
        color = Color(0xFFC4C4C4),
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 0.5.dp.toPx()
    )
}

// One row per value; tapping a row scrolls it into place and reports it as selected.
private fun LazyListScope.timeWheelItems(
    values: List<Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    onValueSelected: State<(Int) -> Unit>,
    label: ((Int) -> String?)?,
    padTwoDigits: Boolean,
    selectedValue: Int
) {
    // Unlike TimeWheel, this shows a single copy of the values and reports the selection only
    // after the scroll animation finishes. onValueSelected is a State, so the newest lambda is
    // read at the moment of the click.
    items(values.size) { index ->
        val value = values[index]
        // The click lambda is remembered with every value it captures as a key. It is rebuilt only
        // when one of them changes, so clickable sees the same lambda across recompositions.
        val click: () -> Unit = remember(index, scope, listState, onValueSelected, value) {
            {
                scope.launch {
                    listState.animateScrollToItem(index)
                    // If the animation is cancelled, for example by a new scroll, the value is not
                    // reported.
                    onValueSelected.value(value)
                }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = click),
            contentAlignment = Alignment.Center
        ) {
            // A label function here may return null, which falls back to number formatting. The
            // selected value is drawn at 22 sp SemiBold in the text colour, and the others in
            // normal weight and the muted colour.
            Text(
                text = label?.invoke(value)
                    ?: if (padTwoDigits) "%02d".format(value) else value.toString(),
                style = messageTextStyle(
                    22,
                    if (value == selectedValue) FontWeight.SemiBold else FontWeight.Normal
                ),
                color = if (value == selectedValue) AppColors.text else AppColors.muted,
                textAlign = TextAlign.Center
            )
        }
    }
}
