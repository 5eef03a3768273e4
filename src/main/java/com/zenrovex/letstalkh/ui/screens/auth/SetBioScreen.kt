/*
 * Collects a display name, a biodata text, a brainchild text and a date of birth for a profile
 * setup step, seeds each field from viewModel.preferences and hands all four strings to
 * viewModel.save when the button is pressed. SetBioScreen owns every piece of field state and the
 * date dialog. BioFormField only draws one labeled row and reports edits back through its
 * onValueChange callback. Leaving the screen is driven by viewModel.saved rather than by the
 * button: once saved reads true, the LaunchedEffect calls onNextClicked. The date row cannot be
 * typed into; it changes only through the picker dialog, which writes a yyyy-MM-dd string back
 * into dobText.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * onNextClicked is called only from the LaunchedEffect keyed on saved, never from the button
 * itself, so moving on waits for save to report success.
 */
@Composable
fun SetBioScreen(
    onNextClicked: () -> Unit,
    viewModel: SetBioViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val preferences = viewModel.preferences
    val saved = viewModel.saved

    // Move on once saving has succeeded
    LaunchedEffect(saved) {
        // The effect restarts each time saved changes, including on first composition. A screen
        // that opens with saved already true therefore moves on at once, and a change back to
        // false does nothing.
        if (viewModel.saved) {
            onNextClicked()
        }
    }

    // rememberSaveable keeps the typed text across configuration changes and process recreation.
    // The preferences values are read only on first composition, so later changes to preferences
    // never overwrite user edits. A null preference becomes an empty string, which is what makes
    // the placeholder label show.
    val nameText = rememberSaveable { mutableStateOf(preferences.displayName ?: "") }
    val bioText = rememberSaveable { mutableStateOf(preferences.biodata ?: "") }
    val brainchildText = rememberSaveable { mutableStateOf(preferences.brainchild ?: "") }
    // dobText holds either an empty string or a yyyy-MM-dd date, the format the dialog writes and
    // LocalDate.parse reads back.
    val dobText = rememberSaveable { mutableStateOf(preferences.dob ?: "") }

    // Plain remember is used here, so the dialog closes after a configuration change while the
    // chosen date survives in dobText.
    var showDatePicker by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier order matters here. systemBarsPadding and imePadding shrink the area before
        // verticalScroll, so with the keyboard open the column scrolls within the space above the
        // keyboard instead of running under it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(44.dp))

            Image(
                painter = painterResource(id = R.drawable.letstalkh_logo),
                contentDescription = "LetsTalkh Logo",
                modifier = Modifier.size(96.dp)
            )

            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "LetsTalkh",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = AppColors.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = Modifier.height(28.dp))
            Text(
                text = context.getString(R.string.bio_title),
                style = MaterialTheme.typography.titleLarge.copy(
                    color = AppColors.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = Modifier.height(36.dp))

            // Display Name Row
            BioFormField(
                icon = Icons.Default.Person,
                label = context.getString(R.string.display_name_label),
                value = nameText.value,
                onValueChange = { nameText.value = it.take(100) },
                helperText = context.getString(R.string.name_help),
                isMultiline = false,
                trailingIcon = Icons.Default.FavoriteBorder
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Biodata Row
            BioFormField(
                icon = Icons.Default.Badge,
                label = context.getString(R.string.biodata_label),
                value = bioText.value,
                onValueChange = { bioText.value = it.take(500) },
                helperText = context.getString(R.string.bio_help),
                isMultiline = true,
                minHeight = 90.dp,
                trailingIcon = Icons.Default.FavoriteBorder
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Brainchild Row
            BioFormField(
                icon = Icons.Default.Description,
                label = context.getString(R.string.brainchild_label),
                value = brainchildText.value,
                onValueChange = { brainchildText.value = it.take(500) },
                helperText = context.getString(R.string.quote_help),
                isMultiline = true,
                minHeight = 75.dp,
                trailingIcon = Icons.Default.FavoriteBorder
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Date of Birth Row
            BioFormField(
                icon = Icons.Default.Cake,
                label = context.getString(R.string.dob_label),
                value = dobText.value,
                onValueChange = {},
                helperText = null,
                isMultiline = false,
                trailingIcon = Icons.Default.KeyboardArrowDown,
                readOnly = true,
                onClick = { showDatePicker = true }
            )

            Spacer(modifier = Modifier.height(40.dp))

            val error = viewModel.error
            // The error text stays on screen while viewModel.error is non-null; nothing here
            // clears it.
            if (error != null) {
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // The raw strings are passed as they are, including an empty dob when no date was
            // picked. Tying enabled to viewModel.saving means taps made while a save is running
            // are ignored.
            Button(
                onClick = {
                    viewModel.save(
                        nameText.value,
                        bioText.value,
                        brainchildText.value,
                        dobText.value
                    )
                },
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(52.dp),
                enabled = !viewModel.saving,
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary)
            ) {
                Text(
                    text = context.getString(R.string.next_btn),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(36.dp))

            Image(
                painter = painterResource(id = R.drawable.zenrovex_logo),
                contentDescription = "Northwind",
                modifier = Modifier.height(38.dp)
            )

            Spacer(modifier = Modifier.height(32.dp))
        }

        // The picker state is created inside this branch, so it is discarded on close and rebuilt
        // from the current dobText each time the dialog opens.
        if (showDatePicker) {
            // An empty or malformed dobText makes LocalDate.parse throw, and runCatching turns
            // that into null so the picker opens with no selection instead of crashing. A stored
            // 2000-05-17 becomes midnight UTC of that day, which is the millisecond form
            // DatePicker uses for a selected day.
            val initialMillis = runCatching {
                val localDate = LocalDate.parse(dobText.value)
                localDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull()

            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = initialMillis,
                selectableDates = object : SelectableDates {
                    // Both bounds are inclusive, and the upper bound is the current instant, so
                    // today can be picked but later days cannot.
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                        return utcTimeMillis <= System.currentTimeMillis() && utcTimeMillis >= (-2208988800000L) // Jan 1, 1900
                    }

                    // Limits the year list to 1900 through the current year, in step with the day
                    // bounds above.
                    override fun isSelectableYear(year: Int): Boolean {
                        return year in 1900..LocalDate.now().year
                    }
                }
            )

            // Every way out of the dialog sets showDatePicker to false: outside tap, OK and
            // Cancel. That drops the picker state, and only OK writes to dobText.
            DatePickerDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDatePicker = false
                        datePickerState.selectedDateMillis?.let { millis ->
                            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                            // The formatter uses UTC because the picker encodes days as midnight
                            // UTC. In a zone west of UTC, the local zone would show 2000-05-17 as
                            // 2000-05-16. Locale.ROOT keeps the digits ASCII so LocalDate.parse
                            // can read the value back.
                            formatter.timeZone = TimeZone.getTimeZone("UTC")
                            // When no day is selected, selectedDateMillis is null and this line is
                            // skipped. The dialog still closes and dobText keeps its old value.
                            dobText.value = formatter.format(Date(millis))
                        }
                    }) {
                        Text(
                            text = context.getString(R.string.ok_btn),
                            color = AppColors.accent,
                            fontWeight = FontWeight.Bold
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDatePicker = false }) {
                        Text(
                            text = context.getString(R.string.cancel_btn),
                            color = AppColors.muted
                        )
                    }
                }
            ) {
                // Only the selected-day fill and today's border are recolored; every other picker
                // color stays at its default.
                DatePicker(
                    state = datePickerState,
                    colors = DatePickerDefaults.colors(
                        selectedDayContainerColor = LetsTalkhPrimary,
                        todayDateBorderColor = LetsTalkhPrimary
                    )
                )
            }
        }
    }
}

/**
 * Draws one form row: a leading icon, a rounded bordered box holding either an editable
 * BasicTextField or, when readOnly, plain Text, and an optional helper line under it. It keeps no
 * state of its own. The caller owns value, so an onValueChange that trims or ignores input decides
 * exactly what appears.
 */
@Composable
private fun BioFormField(
    icon: ImageVector,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    helperText: String?,
    isMultiline: Boolean = false,
    minHeight: Dp = 52.dp,
    trailingIcon: ImageVector = Icons.Default.FavoriteBorder,
    readOnly: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Icon
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 12.dp, top = 15.dp)
                .size(22.dp),
            tint = AppColors.muted
        )

        // weight(1f) gives the box and helper text all width left after the leading icon. In the
        // box below, clip comes before clickable so the ripple stays inside the rounded corners.
        // Padding comes after clickable, so taps on the padding area also open the dialog.
        Column(modifier = Modifier.weight(1f)) {
            // Field Box
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = minHeight)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, AppColors.soft, RoundedCornerShape(16.dp))
                    .background(AppColors.surface)
                    .then(
                        if (onClick != null) Modifier.clickable { onClick() }
                        else Modifier
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                // Multiline fields keep the trailing icon pinned to the top, while single-line
                // fields center it beside the text.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = if (isMultiline) Alignment.Top else Alignment.CenterVertically
                ) {
                    // weight(1f) leaves room for the spacer and trailing icon. The placeholder and
                    // the field are stacked in this Box, so the label shows behind an empty field
                    // and disappears once value has any character.
                    Box(modifier = Modifier.weight(1f)) {
                        // Placeholder drawn beneath the field while it is empty
                        if (value.isEmpty()) {
                            Text(
                                text = label,
                                color = AppColors.muted,
                                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp)
                            )
                        }
                        // In read-only mode there is no text input to take focus, so taps reach
                        // only the clickable modifier on the surrounding box. If onClick is null,
                        // such a row reacts to nothing.
                        if (!readOnly) {
                            // With isMultiline, maxLines 6 lets the field grow to six lines and
                            // then scroll inside itself. The semantics label keeps the field named
                            // for screen readers after the placeholder is gone.
                            BasicTextField(
                                value = value,
                                onValueChange = onValueChange,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .authKeepVisible()
                                    .semantics { contentDescription = label },
                                textStyle = MaterialTheme.typography.bodyMedium.copy(
                                    color = AppColors.text,
                                    fontSize = 14.sp
                                ),
                                maxLines = if (isMultiline) 6 else 1
                            )
                        } else {
                            // Read-only values are shown in the same 14sp text color as the
                            // editable field, so the date row matches the others visually.
                            Text(
                                text = value,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = AppColors.text,
                                    fontSize = 14.sp
                                )
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    Icon(
                        imageVector = trailingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = AppColors.muted
                    )
                }
            }

            // A null helperText also skips the 5dp spacer, so the date row ends flush with its
            // box.
            if (helperText != null) {
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = helperText,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = AppColors.muted,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 11.sp,
                        lineHeight = 15.sp
                    )
                )
            }
        }
    }
}
