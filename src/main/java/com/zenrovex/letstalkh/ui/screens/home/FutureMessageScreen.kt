/*
 * A two-phase screen whose phase is a remembered string: RECIPIENTS shows the queue and the people
 * and groups to write to, and any other value shows the composer for recipientId. All form,
 * selection and dialog state is remembered here and handed as MutableState holders to helpers such
 * as scheduleFutureMessage, selectRecipient and deleteFutureMessageById. Actions go through
 * launchAction, which starts them in a coroutine scope tied to this composition. Date and time
 * stay as raw text and are parsed on each recomposition, and buttons that need them stay disabled
 * until both parse. After a schedule, a LaunchedEffect picks out the new queue entry by comparing
 * it with the ids seen before the press.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch

/** The first phase: the queue of scheduled messages above the contacts and groups to write to. */
private const val RECIPIENTS = "recipients"

/**
 * Future messages. The first phase lists every scheduled message (a tap opens it in its chat's
 * composer, a long press offers to delete it, Cancel all empties the queue) and the contacts and
 * groups to write to. Picking one opens the composer ("schedule"; "compose" when reached from a
 * queued message): the chat's pending messages, the date and time, the text, and Schedule. The
 * view model refuses a date past the Elite period, a past time and a hidden or blocked chat with a
 * message, which shows under the fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FutureMessageScreen(
    onBack: () -> Unit,
    viewModel: FutureMessageViewModel = hiltViewModel()
) {
    val recipients by viewModel.recipients.collectAsStateWithLifecycle()
    val scheduled by viewModel.scheduledMessages.collectAsStateWithLifecycle()
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    val phase = remember { mutableStateOf(RECIPIENTS) }
    // Empty means no chat is chosen. It may hold a pin or a userId.
    val recipientId = remember { mutableStateOf("") }
    // ISO text ("2026-03-05", "09:30"), as ComposeMessageSelection writes them from a queued message.
    val dateText = remember { mutableStateOf("") }
    val timeText = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    // Starts empty and is passed to the schedule helper together with the text.
    val attachments = remember { mutableStateOf(emptyList<PendingMediaAttachment>()) }
    // The composer's selected pending message (by id), and the queue's long-pressed one.
    val pendingSelection = remember { mutableStateOf<String?>(null) }
    val selectedMessage = remember { mutableStateOf<MessageEntity?>(null) }
    // Set to the selected message's id just before a reschedule is launched.
    val editingId = remember { mutableStateOf<String?>(null) }
    // While true, the effect below keeps looking for the newly scheduled message in the queue.
    val selectNewPending = remember { mutableStateOf(false) }
    // Shows the cancel-all confirmation dialog.
    val deleteAll = remember { mutableStateOf(false) }
    // One line of feedback under the composer's fields.
    val confirmation = remember { mutableStateOf<String?>(null) }
    // The last failure, shown at the top of the first phase, under the fields, or in whichever
    // dialog is open.
    val error = remember { mutableStateOf<String?>(null) }
    // Disables the action buttons while an action runs.
    val busy = remember { mutableStateOf(false) }

    // Contacts are matched by pin or userId, since a queued message may carry either.
    val recipient = recipients.firstOrNull { recipientId.value in it.aliases }
    // Null until both fields hold a whole ISO date and time.
    val date = runCatching { LocalDate.parse(dateText.value.trim()) }.getOrNull()
    // ISO parsing wants a two-digit hour, so "9:30" gives null and keeps Schedule disabled until
    // it reads "09:30". Surrounding spaces are trimmed first.
    val time = runCatching { LocalTime.parse(timeText.value.trim()) }.getOrNull()

    // The queue's ids when Schedule was pressed. After a successful schedule, the message that
    // turns up in this chat's queue beyond them is selected.
    val knownIds = remember { mutableStateOf(emptySet<String>()) }
    // This runs again whenever the queue or the flag changes, so a flag left true keeps retrying
    // on later queue updates. For example, with known ids {a, b} and a queue of {a, b, c} where c
    // belongs to this chat, c is selected and the flag is cleared. With no matched recipient the
    // alias set is empty and nothing is picked.
    LaunchedEffect(scheduled, selectNewPending.value) {
        if (selectNewPending.value) {
            scheduled.firstOrNull { it.messageId !in knownIds.value && it.peerId in (recipient?.aliases ?: emptySet()) }?.let {
                pendingSelection.value = it.messageId
                selectNewPending.value = false
            }
        }
    }

    // The composer goes back to the first phase; the first phase leaves the screen.
    val back: () -> Unit = {
        if (phase.value == RECIPIENTS) {
            onBack()
        } else {
            // Going back keeps recipientId and the date, time and text fields; only the selection
            // and the two feedback lines are cleared.
            phase.value = RECIPIENTS
            pendingSelection.value = null
            confirmation.value = null
            error.value = null
        }
    }
    // The system back gesture follows the same path as the top bar's arrow.
    BackHandler(onBack = back)

    // Each action clears the last message, marks the screen busy and runs its piece, which clears
    // busy when it ends.
    fun launchAction(action: suspend () -> Unit) {
        // Earlier feedback is cleared so it does not sit beside the new attempt. busy is set
        // before launching, so the buttons are disabled on the next recomposition, before the
        // coroutine has done anything.
        error.value = null
        confirmation.value = null
        busy.value = true
        scope.launch { action() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Future Message", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ChatFlowPrimary)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
        ) {
            if (phase.value == RECIPIENTS) {
                // Errors raised from this phase, such as from selectRecipient, which receives the
                // error holder, appear above the queue.
                error.value?.let { message -> item { ErrorText(message) } }
                // The queue header and its rows appear only when something is scheduled.
                if (scheduled.isNotEmpty()) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SectionLabel("Scheduled messages", Modifier.weight(1f))
                            TextButton(onClick = { deleteAll.value = true }, enabled = !busy.value) {
                                Text("Cancel all", color = ChatFlowPrimary)
                            }
                        }
                    }
                    // The row content receives the holders it needs to fill the composer from a
                    // queued message and to set selectedMessage.
                    val queueItem = FutureMessageItemContent(
                        scheduled, recipients, recipientId, dateText, timeText, pendingSelection, phase, selectedMessage,
                    )
                    // Keyed by messageId, which must be unique across the queue.
                    items(scheduled.size, key = { scheduled[it].messageId }) { index -> queueItem(this, index) }
                    item { Spacer(Modifier.height(16.dp)) }
                }
                item { SectionLabel("Send to") }
                // Each row's click handler is built by selectRecipient from the chosen person and
                // the phase, id and error holders.
                items(recipients) { person ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = selectRecipient(person, recipientId, phase, error))
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ContactAvatar(person.photo, person.name, size = 45.dp, backgroundColor = ChatFlowPrimary)
                        Spacer(Modifier.width(19.dp))
                        Text(person.name, style = messageTextStyle(size = 14), color = AppColors.text)
                    }
                    HorizontalDivider(thickness = 0.3.dp, color = Color(0xFFC4C4C4))
                }
            } else {
                // Falls back to the raw id for the name when no recipient has it among its
                // aliases.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ContactAvatar(recipient?.photo, recipient?.name ?: recipientId.value, size = 45.dp, backgroundColor = ChatFlowPrimary)
                        Spacer(Modifier.width(19.dp))
                        Text(recipient?.name ?: recipientId.value, style = messageTextStyle(size = 16, weight = FontWeight.SemiBold), color = AppColors.text)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // This chat's pending messages; a tap selects or deselects one.
                val pending = scheduled.filter { it.peerId in (recipient?.aliases ?: setOf(recipientId.value)) }
                items(pending, key = { it.messageId }) { message ->
                    PendingMessageRow(
                        message = message,
                        selected = message.messageId == pendingSelection.value,
                        onClick = togglePendingSelection(message, pendingSelection)
                    )
                }
                // A stale selection, such as one whose message has left this chat's queue, hides
                // the Reschedule and Delete buttons without being cleared.
                val selectedId = pendingSelection.value?.takeIf { id -> pending.any { it.messageId == id } }
                if (selectedId != null) {
                    item {
                        // Reschedule is enabled only when both fields parse, and its click lambda
                        // is rebuilt in the same composition with those values, so date!! and
                        // time!! see non-null values.
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Moves the selected message to the date and time in the fields below.
                            OutlinedButton(
                                onClick = {
                                    editingId.value = selectedId
                                    launchAction { rescheduleFutureMessage(viewModel::reschedule, date!!, time!!, editingId, phase, error, busy) }
                                },
                                enabled = !busy.value && date != null && time != null
                            ) { Text("Reschedule") }
                            // Delete receives the id and the selection holder, and the selection
                            // holder is what the helper is given to clear.
                            OutlinedButton(
                                onClick = { launchAction { deleteFutureMessageById(selectedId, viewModel::cancel, pendingSelection, confirmation, error, busy) } },
                                enabled = !busy.value
                            ) { Text("Delete") }
                        }
                    }
                }
                // The three fields are plain text with no input mask; only parsing decides whether
                // the buttons enable.
                item {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = dateText.value,
                        onValueChange = { dateText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Date (yyyy-MM-dd)") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = timeText.value,
                        onValueChange = { timeText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Time (HH:mm)") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Message") }
                    )
                    // Result of the last action, if any, shown under the fields.
                    confirmation.value?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(message, style = messageTextStyle(size = 12), color = AppColors.muted)
                    }
                    error.value?.let { message -> ErrorText(message) }
                    Spacer(Modifier.height(16.dp))
                    // Schedule returns early without a matched recipient. The queue's ids are
                    // saved before launching so that the effect above can recognise the message
                    // this schedule adds. As with Reschedule, enabled already requires date and
                    // time to parse.
                    Button(
                        onClick = {
                            val to = recipient ?: return@Button
                            knownIds.value = scheduled.map { it.messageId }.toSet()
                            launchAction {
                                scheduleFutureMessage(
                                    viewModel::schedule, to, date!!, time!!, focusManager, keyboard,
                                    text, attachments, selectNewPending, confirmation, error, busy,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && recipient != null && date != null && time != null,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary)
                    ) { Text("Schedule", color = Color.White) }
                }
            }
        }
    }

    // A long press on a queued message.
    selectedMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { selectedMessage.value = null },
            title = { Text("Delete this future message?", fontWeight = FontWeight.Bold) },
            text = { DialogBody(message.content, error) },
            confirmButton = {
                TextButton(
                    onClick = { launchAction { deleteFutureMessage(message, viewModel::cancel, selectedMessage, error, busy) } },
                    enabled = !busy.value
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { selectedMessage.value = null }) { Text("Cancel") } }
        )
    }

    // Cancel all passes the queue as it stood at this composition to the helper, along with the
    // flag that closes the dialog.
    if (deleteAll.value) {
        AlertDialog(
            onDismissRequest = { deleteAll.value = false },
            title = { Text("Cancel all future messages?", fontWeight = FontWeight.Bold) },
            text = error.value?.let { message -> { ErrorText(message) } },
            confirmButton = {
                TextButton(
                    onClick = { launchAction { cancelAllFutureMessages(scheduled, viewModel::cancel, deleteAll, error, busy) } },
                    enabled = !busy.value
                ) { Text("Delete all") }
            },
            dismissButton = { TextButton(onClick = { deleteAll.value = false }) { Text("Keep") } }
        )
    }
}

/**
 * The caller's modifier comes first, so a weight passed from a Row applies before the padding.
 */
@Composable
private fun SectionLabel(label: String, modifier: Modifier = Modifier) {
    Text(label, modifier = modifier.padding(vertical = 8.dp), style = messageTextStyle(size = 12, weight = FontWeight.SemiBold), color = AppColors.muted)
}

@Composable
private fun ErrorText(message: String) {
    Text(message, modifier = Modifier.padding(vertical = 8.dp), style = messageTextStyle(size = 12), color = Color(0xFFDC2626))
}

/** A dialog's text, with the failure of its last attempt under it. */
@Composable
private fun DialogBody(body: String, error: MutableState<String?>) {
    Column {
        Text(body)
        error.value?.let { ErrorText(it) }
    }
}

/**
 * A queued message in the composer: up to three lines of its text and its send time. A selected
 * row gets the outgoing colour behind a rounded shape.
 */
@Composable
private fun PendingMessageRow(message: MessageEntity, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) AppColors.outgoing else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(message.content, style = messageTextStyle(size = 13), color = AppColors.text, maxLines = 3)
        Spacer(Modifier.height(2.dp))
        // scheduledAt is preferred; when it is null the message's own timestamp is formatted
        // instead.
        Text(formatFutureTime(message.scheduledAt ?: message.timestamp), style = messageTextStyle(size = 11), color = AppColors.muted)
    }
}
