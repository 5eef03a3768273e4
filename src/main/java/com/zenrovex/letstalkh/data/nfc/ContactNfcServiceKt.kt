/*
 * Holds the process-wide share store, timed by the monotonic since-boot clock. It reads a contact
 * from a tag by driving ContactNfcProtocol.receive over ISO-DEP, and closes the connection
 * afterwards.
 */
@file:JvmName("ContactNfcServiceKt")

package com.zenrovex.letstalkh.data.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.SystemClock

val contactNfcSharing = ContactNfcShareStore { SystemClock.elapsedRealtime() }

fun readNfcContact(tag: Tag, myPin: String?): String {
    val iso = IsoDep.get(tag)
        ?: throw ContactNfcException("Hold your phone near a LetsTalkh user who is sharing their contact.")
    return iso.use {
        it.connect()
        it.timeout = 2_500
        ContactNfcProtocol.receive(myPin) { command -> it.transceive(command) }
    }
}
