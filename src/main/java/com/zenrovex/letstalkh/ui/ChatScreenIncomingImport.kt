/*
 * Chooses what goes into the chat composer: a diagnostic report file when one is given, otherwise
 * the shared intent, with the slot and byte counts passed through unchanged.
 */
package com.zenrovex.letstalkh.ui

import android.content.Context
import android.content.Intent
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import java.io.File

suspend fun importIncomingShare(
    incomingDiagnosticReport: File?,
    context: Context,
    slots: Int,
    bytes: Long,
    incomingShare: Intent?,
): Pair<String, List<PendingMediaAttachment>> {
        // A report gives an empty text and exactly one attachment. When there is no report, a null
        // intent throws IllegalArgumentException.
        return if (incomingDiagnosticReport != null) {
            "" to listOf(importDiagnosticReport(context, incomingDiagnosticReport, slots, bytes))
        } else {
            importShare(context, incomingShare ?: throw IllegalArgumentException("Required value was null."), slots, bytes)
        }
}
