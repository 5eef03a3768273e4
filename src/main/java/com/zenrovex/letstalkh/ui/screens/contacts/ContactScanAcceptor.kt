/*
 * This wraps acceptContactQr as a function from a scanned string to its Boolean result. The pin,
 * callback, completion flag, rejection tracking and error state are fixed when the object is
 * built, so each call passes only the raw text.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ContactScanAcceptor(
    private val myPin: String,
    private val onContactScanned: (String) -> Unit,
    private val completed: MutableState<Boolean>,
    private val lastRejected: MutableState<String>,
    private val lastRejectedAt: MutableLongState,
    private val error: MutableState<String?>,
) : (String) -> Boolean {
    override fun invoke(scanned: String): Boolean =
        acceptContactQr(
            myPin = myPin,
            onContactScanned = onContactScanned,
            completed = completed,
            lastRejected = lastRejected,
            lastRejectedAt = lastRejectedAt,
            error = error,
            raw = scanned,
        )
}
