/*
 * Keeps at most one sharing session, valid for the protocol window after start. Its synchronized
 * methods compare sessions by identity, so a new start invalidates the previous session.
 */
package com.zenrovex.letstalkh.data.nfc

import kotlinx.coroutines.flow.MutableStateFlow

class ContactNfcShareStore(
    private val now: () -> Long,
) {
    class Session(
        val invitation: String,
        val expiresAt: Long,
    ) {
        val completed = MutableStateFlow(false)
    }

    private var active: Session? = null

    @Synchronized
    fun start(invitation: String): Session {
        require(ContactNfcProtocol.validatedInvitation(invitation) != null)
        return Session(
            invitation = invitation,
            expiresAt = now() + ContactNfcProtocol.windowMillis,
        ).also { active = it }
    }

    @Synchronized
    fun current(): Session? = active?.takeIf { now() < it.expiresAt }

    @Synchronized
    fun invitationFor(session: Session): String? =
        current()?.takeIf { it === session }?.invitation

    @Synchronized
    fun complete(session: Session): Boolean {
        if (current() !== session) return false
        active = null
        session.completed.value = true
        return true
    }

    @Synchronized
    fun stop(session: Session) {
        // Ignores a session that was already replaced.
        if (active === session) active = null
    }
}
