/*
 * Shows a modal report dialog in which the user picks one reason from a fixed list. The user then
 * either attaches an optional screenshot or, when message evidence and a verified-submit callback
 * are supplied, reviews that message and shares it instead. Which message the user reviewed is
 * tracked as a (messageId, revision) pair, so an edited or expired message stops being shareable
 * until it is reviewed again. Submitting runs one of two suspend callbacks in a coroutine: busy
 * locks the controls and error shows the failure text. A saveable attempt id is reused across
 * verified retries, and the user can query that id to check whether a submission went through.
 */
package com.zenrovex.letstalkh.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.zenrovex.letstalkh.security.MessageReportPreview
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The order matters: the first entry is the default reason, and the selected string itself is what
 * both submit callbacks receive.
 */
private val reportReasons = listOf(
    "Spam / Unsolicited Messages",
    "Harassment or Bullying",
    "Inappropriate / Offensive Content",
    "Impersonation",
    "Other Concern",
)

@Composable
fun AbuseReportDialog(
    title: String, onDismiss: () -> Unit, onSent: () -> Unit,
    messageEvidence: MessageReportPreview? = null,
    onSubmitVerified: (suspend (String, MessageReportPreview, String) -> Unit)? = null,
    checkVerifiedStatus: (suspend (String) -> Boolean)? = null,
    submit: suspend (String, Uri?) -> Unit,
) {
    // Reason, screenshot and attempt id use rememberSaveable and survive configuration changes.
    // Busy, error and the review state use plain remember and start over.
    var reason by rememberSaveable { mutableStateOf(reportReasons.first()) }
    var screenshot by rememberSaveable { mutableStateOf<Uri?>(null) }
    // True while any callback coroutine runs. It disables every control and stops outside taps or
    // back presses from dismissing the dialog.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmSharing by remember { mutableStateOf(false) }
    // The (messageId, revision) the user last reviewed. Null means nothing is confirmed.
    var confirmedEvidence by remember {
        mutableStateOf<Pair<String, Long>?>(null)
    }
    // Fade evidence can expire while the review dialog is open. Once it
    // does, it is no longer offered for sharing.
    var messageEvidenceExpired by remember(messageEvidence?.expiresAt) {
        mutableStateOf(false)
    }
    // Created only on the first verified submit and never cleared here, so every retry of that
    // report sends the same id.
    var attemptId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on expiresAt, so a new expiry restarts the wait. With no expiry, nothing is scheduled.
    // Example: an expiry 5,000 ms ahead waits 5 s, while a time already past is coerced to 0 and
    // sets the flag at once.
    LaunchedEffect(messageEvidence?.expiresAt) {
        val expiresAt = messageEvidence?.expiresAt ?: return@LaunchedEffect
        delay((expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
        messageEvidenceExpired = true
    }
    // Null once expired. This hides the review button and turns an open review into the "no longer
    // available" text.
    val currentMessageEvidence = messageEvidence?.takeUnless {
        messageEvidenceExpired
    }
    val evidenceFingerprint = currentMessageEvidence?.run {
        messageId to revision
    }
    // Non-null only while the reviewed pair equals the current one. If revision 2 was confirmed
    // and revision 3 arrives for the same messageId, this becomes null and the "edited" branch
    // shows.
    val confirmedCurrentEvidence = currentMessageEvidence?.takeIf {
        evidenceFingerprint == confirmedEvidence
    }
    val scope = rememberCoroutineScope()
    // A cancelled picker returns null and leaves the current screenshot and error as they were.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) {
            screenshot = it
            error = null
        }
    }
    // The secure flag policy asks the window to block screenshots and display on non-secure
    // screens while the dialog is open.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Choose a reason. An attached screenshot is shared with the moderation team.")
                Column(Modifier.selectableGroup()) {
                    // The row carries the selectable modifier and the RadioButton has a null
                    // onClick, so the whole row acts as one radio target.
                    reportReasons.forEach { option ->
                        Row(
                            Modifier.fillMaxWidth().selectable(
                                selected = reason == option,
                                enabled = !busy,
                                role = Role.RadioButton,
                                onClick = { reason = option },
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = reason == option,
                                onClick = null,
                                enabled = !busy,
                            )
                            Text(option)
                        }
                    }
                }
                // Three cases while reviewing: the confirmed text is shown, the message was
                // revised since confirmation, or the evidence is gone (expired or null).
                if (confirmSharing && confirmedCurrentEvidence != null) {
                    Text(
                        "Message to share with moderators",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        confirmedCurrentEvidence.text,
                        Modifier
                            .heightIn(max = 160.dp)
                            .verticalScroll(rememberScrollState()),
                    )
                    Text(
                        "Moderators can verify who sent this text. They can read the submitted copy for 30 days.",
                    )
                    if (confirmedCurrentEvidence.expiresAt != null) {
                        Text(
                            "The copy may remain available to moderators after this Fade message disappears.",
                        )
                    }
                } else if (confirmSharing && currentMessageEvidence != null) {
                    // Pressing this stores the current pair as confirmed, which makes
                    // confirmedCurrentEvidence non-null and shows the new text for review.
                    Text("The message was edited.")
                    TextButton(
                        {
                            confirmedEvidence =
                                currentMessageEvidence.messageId to
                                    currentMessageEvidence.revision
                        },
                        enabled = !busy,
                    ) { Text("Review current message") }
                } else if (confirmSharing) {
                    Text("The message is no longer available to share.")
                }
                // Leaving review clears the confirmed pair, so the next review captures whatever
                // revision is current then.
                if (confirmSharing) {
                    TextButton(
                        {
                            confirmSharing = false
                            confirmedEvidence = null
                        },
                        enabled = !busy,
                    ) { Text("Choose different message") }
                } else if (currentMessageEvidence != null && onSubmitVerified != null) {
                    // Entering review drops any screenshot, because the verified path submits the
                    // message without one.
                    TextButton({
                        confirmSharing = true
                        confirmedEvidence = evidenceFingerprint
                        screenshot = null
                        error = null
                    }, enabled = !busy) {
                        Text("Review message before sharing")
                    }
                }
                // Screenshot controls are hidden during review, since a screenshot would not be
                // sent on that path.
                if (!confirmSharing) {
                    TextButton(
                        { launcher.launch(arrayOf("image/png", "image/jpeg")) },
                        enabled = !busy,
                    ) { Text(if (screenshot == null) "Attach screenshot" else "Replace screenshot") }
                    screenshot?.let {
                        Text("Screenshot attached")
                        TextButton({ screenshot = null; error = null }, enabled = !busy) { Text("Remove") }
                    }
                }
                // Appears only when a verified attempt has produced an id and an error is showing.
                // The plain submit path never sets attemptId.
                if (attemptId != null && error != null && checkVerifiedStatus != null) {
                    TextButton(
                        {
                            // Read again inside the click handler rather than captured, so the
                            // click uses the current value.
                            val id = attemptId ?: return@TextButton
                            busy = true
                            scope.launch {
                                try {
                                    if (checkVerifiedStatus(id)) onSent()
                                    else error =
                                        "The report could not be confirmed. Check your connection and try again."
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = e.message
                                        ?: "The report could not be confirmed. Check your connection and try again."
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text("Check report status") }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                {
                    // Evidence goes out only while review is open and still confirmed. Otherwise
                    // the plain path below runs.
                    val requestedMessageEvidence = confirmedCurrentEvidence.takeIf {
                        confirmSharing
                    }
                    if (requestedMessageEvidence != null && onSubmitVerified != null) {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // The first attempt stores a fresh UUID. After a failure, a retry
                                // or the status check uses that same id.
                                val id = attemptId ?: UUID.randomUUID().toString().also { attemptId = it }
                                onSubmitVerified(reason, requestedMessageEvidence, id)
                                onSent()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = e.message
                                    ?: "Could not submit this report. Try again."
                            } finally {
                                busy = false
                            }
                        }
                    } else {
                        // Sends the reason and the current screenshot, which may be null when none
                        // is attached.
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                submit(reason, screenshot)
                                onSent()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = e.message
                                    ?: "Could not submit this report. Try again."
                            } finally {
                                busy = false
                            }
                        }
                    }
                },
                enabled = !busy && (!confirmSharing || confirmedCurrentEvidence != null),
            ) { Text(if (confirmSharing) "Share message and report" else "Submit report") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Cancel") } },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
}
