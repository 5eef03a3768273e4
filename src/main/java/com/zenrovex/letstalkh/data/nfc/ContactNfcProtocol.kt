/*
 * Defines the APDU exchange that passes a contact invitation over NFC, and runs the reader side of
 * it. The reader selects by application ID and reads the invitation followed by a success status
 * word. It validates the invitation, then sends a confirm that the card side uses to finish its
 * session. Invitations are checked by rebuilding them in canonical form, so only an exact
 * canonical string is accepted.
 */
package com.zenrovex.letstalkh.data.nfc

import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.ContactQrIdentity
import java.io.IOException

object ContactNfcProtocol {
    const val aid = "F04C455453544B01"
    const val windowMillis = 60_000L

    private const val maxInvitationBytes = 160
    private val application = aid.chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
    /**
     * ISO 7816-4 SELECT-by-name header, with Lc set to the application ID length.
     */
    private val select = byteArrayOf(
        0x00,
        0xA4.toByte(),
        0x04,
        0x00,
        application.size.toByte(),
    ) + application
    private val read = byteArrayOf(0x80.toByte(), 0x10, 0, 0, 0)
    private val confirm = byteArrayOf(0x80.toByte(), 0x12, 0, 0)
    private val success = byteArrayOf(0x90.toByte(), 0x00)

    /**
     * Accepts the select with or without a trailing zero Le byte; receive sends the form with the
     * trailing byte.
     */
    fun selectsContact(command: ByteArray): Boolean =
        command.contentEquals(select) || command.contentEquals(select + 0)

    fun readsContact(command: ByteArray): Boolean = command.contentEquals(read)

    fun confirmsContact(command: ByteArray): Boolean = command.contentEquals(confirm)

    /**
     * Returns a copy so callers cannot alter the shared success bytes.
     */
    fun ok(): ByteArray = success.copyOf()

    fun unavailable(): ByteArray = byteArrayOf(0x69, 0x85.toByte())

    fun unknownCommand(): ByteArray = byteArrayOf(0x6D, 0x00)

    fun contactResponse(invitation: String): ByteArray =
        invitation.toByteArray(Charsets.US_ASCII) + success

    fun invitation(pin: String, publicKeyHex: String): String {
        val identity: ContactQrIdentity = ContactQr.parse(ContactQr.encode(pin, publicKeyHex)).getOrThrow()
        return "letstalkh://add?pin=${identity.pin}&key=${identity.publicKeyHex}"
    }

    fun validatedInvitation(raw: String): String? {
        // Rejects anything longer than 160 characters before parsing. It then rebuilds the
        // invitation and requires exact equality, so any non-canonical spelling returns null.
        if (raw.length > maxInvitationBytes) return null
        val identity = ContactQr.parse(raw).getOrNull() ?: return null
        val publicKey = identity.publicKeyHex ?: return null
        val canonical = invitation(identity.pin, publicKey)
        return canonical.takeIf { it == raw }
    }

    fun receive(
        myPin: String?,
        transceive: (ByteArray) -> ByteArray,
    ): String {
        val selected = transceive(select + 0)
        if (!selected.contentEquals(success)) {
            throw ContactNfcException(
                "Ask the other person to choose Share my contact, then try again.",
            )
        }

        val response = transceive(read.copyOf())
        // The reply needs at least one invitation byte plus the two status bytes, and at most 160
        // + 2 bytes. A 162-byte reply with a 160-byte body passes, while a 163-byte reply fails.
        if (
            response.size < 3 ||
            response.size >= maxInvitationBytes + 3 ||
            !response.copyOfRange(response.size - 2, response.size).contentEquals(success)
        ) {
            throw ContactNfcException(
                "The NFC invitation is unavailable. Ask the other person to start sharing again.",
            )
        }

        val invitation = String(response, 0, response.size - 2, Charsets.US_ASCII)
        val validated = validatedInvitation(invitation)
            ?: throw ContactNfcException("This is not a valid LetsTalkh NFC invitation.")
        val identity = ContactQr.parse(validated).getOrThrow()
        if (identity.pin == myPin) {
            throw ContactNfcException(
                "This is your contact. Try again with another LetsTalkh account.",
            )
        }

        // The confirmation is best-effort; a failed confirm does not reject the invitation.
        try {
            transceive(confirm.copyOf())
        } catch (_: IOException) {
        }

        return validated
    }
}
