/*
 * Answers the card side of the NFC contact exchange as a small state machine. A select captures
 * the store's current session. A read hands out that session's invitation and marks it offered. A
 * confirm completes the session only after that read, and then clears the state either way.
 */
package com.zenrovex.letstalkh.data.nfc

class ContactNfcCard(private val sharing: ContactNfcShareStore) {
    private var selected: ContactNfcShareStore.Session? = null
    private var offered = false

    fun respond(command: ByteArray?): ByteArray = when {
        command == null -> ContactNfcProtocol.unknownCommand()
        ContactNfcProtocol.selectsContact(command) -> {
            selected = sharing.current()
            offered = false
            if (selected != null) ContactNfcProtocol.ok() else ContactNfcProtocol.unavailable()
        }

        ContactNfcProtocol.readsContact(command) -> selected
            ?.let(sharing::invitationFor)
            ?.also { offered = true }
            ?.let(ContactNfcProtocol::contactResponse)
            ?: ContactNfcProtocol.unavailable()

        ContactNfcProtocol.confirmsContact(command) -> {
            // Both an earlier read and a session that is still current are needed, so a confirm
            // without a read fails.
            val completed = offered && selected?.let(sharing::complete) == true
            reset()
            if (completed) ContactNfcProtocol.ok() else ContactNfcProtocol.unavailable()
        }

        else -> ContactNfcProtocol.unknownCommand()
    }

    fun reset() {
        selected = null
        offered = false
    }
}
