/*
 * Sends a trimmed text message to the active peer, looking the peer's public key up locally when
 * the caller passes none.
 */
package com.zenrovex.letstalkh.ui

internal suspend fun ChatViewModel.sendTextMessageSuspending(peerPublicKeyHex: String, text: String, ghost: Boolean, replyToId: String?) {
    var resolvedKey = peerPublicKeyHex
    if (resolvedKey.isBlank()) {
        val contact = contactDao.getContactByUserId(activePeerId) ?: contactDao.getContactByPin(activePeerId)
        // With no contact found the key stays empty.
        resolvedKey = contact?.publicKeyHex ?: ""
    }
    repository.sendMessage(activePeerId, resolvedKey, text.trim(), disappearTimerMs.value, if (ghost) "GHOST_TEXT" else "TEXT", replyToId)
}
