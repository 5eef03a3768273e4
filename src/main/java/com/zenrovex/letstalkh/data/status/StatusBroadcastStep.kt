/*
 * Publishes one of the user's own statuses to the given contacts, but only if it still exists, is
 * owned by MY_STATUS and is active.
 */
package com.zenrovex.letstalkh.data.status

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal class StatusBroadcastStep(
    private val repository: StatusRepository,
    private val status: StatusEntity,
    private val dto: StatusUpdateDto,
    private val contacts: List<ContactEntity>,
    private val forcePeer: String?,
) {
    suspend fun run() {
        // Re-reads the row, so a status deleted since this step was built is not published, and
        // the fresh copy is what gets saved.
        val current = repository.statusDao.getStatusById(status.id) ?: return
        if (
            current.userId != "MY_STATUS" ||
            !StatusProtocol.active(current, System.currentTimeMillis())
        ) return
        repository.savePublication(current, dto, contacts, forcePeer)
    }
}
