/*
 * Syncs active statuses for one sender through the object held in statuses.
 */
package com.zenrovex.letstalkh.data.repository

internal suspend fun ChatRepository.syncSenderStatuses(senderId: String) {
    statuses.get().syncActiveStatuses(senderId)
}
