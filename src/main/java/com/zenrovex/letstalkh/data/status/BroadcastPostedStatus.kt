/*
 * Posts a status to contacts by delegating to broadcastStatusToContacts.
 */
package com.zenrovex.letstalkh.data.status

internal suspend fun StatusRepository.broadcastPostedStatus(posted: StatusEntity) {
    broadcastStatusToContacts(posted)
}
