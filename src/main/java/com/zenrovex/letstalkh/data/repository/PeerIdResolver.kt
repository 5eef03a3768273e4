package com.zenrovex.letstalkh.data.repository

import kotlin.jvm.internal.Ref

/**
 * Looks up the contact by pin, then by user id, and copies its non-blank
 * pin and userId into the provided ref holders.
 */
internal suspend fun ChatRepository.resolvePeerIds(
    peerId: String,
    pinRef: Ref.ObjectRef<String>,
    userIdRef: Ref.ObjectRef<String>
) {
    // peerId may be a pin or a user id; a pin match takes precedence.
    val contact = contactDao.getContactByPin(peerId) ?: contactDao.getContactByUserId(peerId)
    if (contact != null) {
        // Blank fields leave the refs' prior values in place.
        if (contact.pin.isNotBlank()) {
            pinRef.element = contact.pin
        }
        if (contact.userId.isNotBlank()) {
            userIdRef.element = contact.userId
        }
    }
}
