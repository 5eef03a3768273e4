/*
 * Records one contact's like, screenshot or reaction on the local user's status inside a Room
 * transaction, so reading engagementJson and writing it back through updateEngagement happen as
 * one step. An invalid id, an unknown status or sender, an inactive or foreign status, or a
 * refused contact returns false without writing.
 */
package com.zenrovex.letstalkh.data.status

import androidx.room.withTransaction

import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.contacts.ContactEntity

class StatusEventStore(
    private val database: LetsTalkhDatabase,
    private val permitted: (ContactEntity) -> Boolean = { true }
) {
    suspend fun record(
        statusId: String,
        sender: String,
        liked: Boolean = false,
        screenshot: Boolean = false,
        reaction: String? = null,
        now: Long = System.currentTimeMillis()
    ): Boolean = database.withTransaction {
        if (!StatusProtocol.validId(statusId)) return@withTransaction false
        val status = database.statusDao().getStatusById(statusId)
            ?: return@withTransaction false
        // Only statuses owned by "MY_STATUS" that StatusProtocol treats as active at now accept
        // events.
        if (status.userId != "MY_STATUS" || !StatusProtocol.active(status, now)) return@withTransaction false
        // sender may be a user id or a pin, and the user id is tried first.
        val contact = database.contactDao().getContactByUserId(sender)
            ?: database.contactDao().getContactByPin(sender)
            ?: return@withTransaction false
        if (!permitted(contact)) return@withTransaction false
        // Captured before the update so the result can compare against the earlier state.
        val previous = StatusEngagement.decode(status.engagementJson)
            .firstOrNull { it.peerId == contact.userId }
        val updated = StatusEngagement.record(
            status.engagementJson,
            contact.userId,
            contact.pin,
            contact.displayName.ifBlank { contact.pin },
            now,
            liked,
            screenshot,
            reaction
        )
        database.statusDao().updateEngagement(statusId, updated)
        // True only when this event is the viewer's first screenshot or first like
        if (screenshot) previous?.screenshotAt == null else !liked || previous?.likedAt == null
    }
}
