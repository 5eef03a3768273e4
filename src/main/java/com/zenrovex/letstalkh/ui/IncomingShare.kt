/*
 * Turns an incoming share intent, or the app's diagnostic report, into attachment drafts copied
 * into app-private storage, and shows a dialog for picking who receives them. importShare gathers
 * the shared text and stream URIs from the intent and checks each URI. It then passes each one
 * through stageSharedAttachment, which copies the bytes into a temp file under
 * noBackupFilesDir/shared_drafts while enforcing the remaining byte budget. importDiagnosticReport
 * sends the report file through the same copy. deleteSharedDraft removes only files in that
 * directory, and importShare uses it to roll back drafts already made when a later one fails.
 */
package com.zenrovex.letstalkh.ui

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.diagnostics.AppDiagnostics
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel
import java.io.File
import java.io.InputStream
import kotlin.io.inputStream
import kotlin.io.use

/**
 * Shows a dialog of share targets. onPick receives either the literal id "letsnote" or a contact's
 * PIN, and dismissing or pressing Cancel calls cancel.
 */
@Composable
fun ShareRecipientPicker(onPick: (String) -> Unit, cancel: () -> Unit, vm: ContactsViewModel) {
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val prefs = remember { SecurePreferences(context) }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = { TextButton(onClick = cancel) { Text("Cancel") } },
        title = { Text("Share with") },
        text = {
            LazyColumn(Modifier.heightIn(max = 430.dp)) {
                // The note target is listed unless it is hidden in preferences, and it is
                // identified by its fixed id rather than a PIN.
                if (!prefs.isChatHidden("letsnote")) {
                    item { TextButton(onClick = { onPick("letsnote") }) { Text("Let's note") } }
                }
                // Only contacts with a valid PIN that are neither blocked nor hidden can receive a share.
                val recipients = contacts.filter { contact ->
                    ContactQr.validPin(contact.pin) &&
                        listOf(contact.userId, contact.pin).none { prefs.isBlocked(it) || prefs.isChatHidden(it) }
                }
                // Each row is keyed and picked by the contact's PIN.
                items(recipients, key = { it.pin }) { contact ->
                    TextButton(onClick = { onPick(contact.pin) }) {
                        // A contact with a blank display name is shown by its PIN.
                        Text(contact.displayName.ifBlank { contact.pin })
                    }
                }
            }
        }
    )
}

/**
 * importShare requires this to be true, so callers should check it first.
 */
fun Intent.isChatShare(): Boolean =
    action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE

/** @return the shared text and app-private local drafts copied from the shared streams. */
fun importShare(
    context: Context,
    intent: Intent,
    remainingCount: Int,
    remainingBytes: Long
): Pair<String, List<PendingMediaAttachment>> {
    // Throws IllegalArgumentException for any other action.
    require(intent.isChatShare())
    // Extract URIs from every ClipData grant, not only the primary EXTRA_STREAM.
    val streams = buildSet {
        // Because streams is a set, a URI given both as EXTRA_STREAM and in ClipData is staged
        // only once.
        if (intent.action == Intent.ACTION_SEND) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(::add)
        } else {
            @Suppress("DEPRECATION")
            addAll(intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty())
        }
        // ClipData items that carry only text have a null uri and are skipped.
        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(::add)
        }
    }
    // Missing text becomes an empty body.
    val body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
    // A share needs at least one stream or some non-blank text.
    require(streams.isNotEmpty() || body.isNotBlank()) { "No shareable content was received." }
    // The count is checked before any bytes are copied. For example, with remainingCount 3 and
    // four URIs, the call fails without staging anything.
    require(streams.size <= remainingCount) { "A message can contain up to 50 attachments." }
    // The byte budget shrinks with each draft. With 10 MB remaining and a 4 MB first file, the
    // second file may use at most 6 MB.
    var remaining = remainingBytes
    val staged = mutableListOf<PendingMediaAttachment>()
    // Any failure, including the require checks below, falls into the catch block so earlier
    // drafts are removed.
    return try {
        val attachments = streams.map { uri ->
            // Our own FileProvider is rejected so a sender cannot hand back app-private files;
            // any other content URI needs a read grant for this process.
            val ownProvider = uri.authority?.substringAfterLast('@') ==
                "${context.packageName}.fileprovider"
            // The authority is compared after its last '@', so a user-info prefix cannot disguise
            // this app's own FileProvider.
            require(
                uri.scheme == ContentResolver.SCHEME_CONTENT && !ownProvider &&
                    context.checkUriPermission(uri, Process.myPid(), Process.myUid(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
                    PackageManager.PERMISSION_GRANTED
            ) { "The source app did not grant access to this file." }
            // The size in the metadata is checked against the budget first. The stream's actual
            // bytes are then counted during the copy.
            val draft = stageSharedAttachment(
                context,
                mediaAttachmentFromUri(context, uri, "file"),
                remaining
            ) { context.contentResolver.openInputStream(uri) ?: error("Could not open the shared file.") }
            // The size copied to disk, not the size in the metadata, is what consumes the budget.
            remaining -= draft.sizeBytes
            staged += draft
            draft
        }
        body to attachments
    } catch (t: Throwable) {
        // Deletes every draft copied so far before the error is rethrown.
        staged.forEach { deleteSharedDraft(context, it.uri) }
        throw t
    }
}

/**
 * Stages the app's own diagnostic report as a text attachment, using the same copy and budget
 * rules as shared files.
 */
fun importDiagnosticReport(
    context: Context,
    report: File,
    remainingCount: Int,
    remainingBytes: Long
): PendingMediaAttachment {
    // Throws when no attachment slot is left.
    require(remainingCount > 0) { "A message can contain up to 50 attachments." }
    val reports = AppDiagnostics.reportFile(context)
    val canonical = report.canonicalFile
    // Comparing canonical paths makes sure the file resolves to exactly the report file, even when
    // the given path uses .. or symlinks.
    require(canonical.isFile && canonical.parentFile == reports.parentFile?.canonicalFile &&
        canonical.name == reports.name) { "The diagnostic report is no longer available." }
    // The length here is only the pre-check value, because staging replaces it with the copied
    // length.
    val attachment = PendingMediaAttachment(
        uri = Uri.fromFile(canonical),
        fileName = reports.name,
        mimeType = "text/plain",
        sizeBytes = canonical.length(),
        kind = "file"
    )
    return stageSharedAttachment(context, attachment, remainingBytes) { canonical.inputStream() }
}

private fun stageSharedAttachment(
    context: Context,
    item: PendingMediaAttachment,
    limit: Long,
    open: () -> InputStream
): PendingMediaAttachment {
    // Rejects early based on the declared size. The copy loop enforces the limit again against the
    // real bytes read.
    require(item.sizeBytes <= limit) { "These files exceed the attachment limit." }
    // The directory is created on demand, and the mkdirs result is not checked.
    val dir = File(context.noBackupFilesDir, "shared_drafts").apply { mkdirs() }
    // A unique temp name keeps concurrent or repeated drafts from overwriting each other.
    val out = File.createTempFile("share-", ".bin", dir)
    try {
        open().use { input ->
            out.outputStream().buffered().use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // Counted before writing. With a limit of 100000, the first 65536-byte read
                    // passes, but the second brings the total to 131072 and throws, so the partial
                    // file is deleted.
                    require(copied <= limit) { "These files exceed the attachment limit." }
                    output.write(buffer, 0, read)
                }
            }
        }
        // The draft points at the private copy, and its size is taken from that copy.
        return item.copy(uri = Uri.fromFile(out), sizeBytes = out.length())
    } catch (t: Throwable) {
        // Removes the partial copy so a failed import leaves no file behind.
        out.delete()
        throw t
    }
}

/** Deletes only app-private drafts created by [stageSharedAttachment]. */
fun deleteSharedDraft(context: Context, uri: Uri) {
    // Content URIs and other non-file URIs are ignored.
    if (uri.scheme != ContentResolver.SCHEME_FILE) return
    val dir = File(context.noBackupFilesDir, "shared_drafts").canonicalFile
    // Only a direct child of shared_drafts is deleted. Canonical paths stop .. segments from
    // reaching files elsewhere.
    val file = uri.path?.let { File(it).canonicalFile }?.takeIf { it.parentFile == dir }
    file?.delete()
}
