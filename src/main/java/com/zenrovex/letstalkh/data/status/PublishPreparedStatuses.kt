/*
 * Stores prepared statuses in order, each followed by its publication.
 */
package com.zenrovex.letstalkh.data.status

import com.zenrovex.letstalkh.data.contacts.ContactEntity

internal suspend fun StatusRepository.publishPreparedStatuses(
    prepared: List<Pair<StatusEntity, StatusUpdateDto>>,
    firstTimestamp: Long,
    contacts: List<ContactEntity>
): List<StatusEntity> {
    // Timestamps rise by one per index, so 1000 yields 1000, 1001, 1002.
    return prepared.mapIndexed { index, (entity, dto) ->
        val timestamped = entity.copy(timestamp = firstTimestamp + index)
        statusDao.insertStatus(timestamped)
        // The update carries the stored entity's timestamp.
        val update = dto.copy(timestamp = timestamped.timestamp)
        savePublication(timestamped, update, contacts)
        timestamped
    }
}
