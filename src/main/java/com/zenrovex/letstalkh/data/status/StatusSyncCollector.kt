/*
 * Each emission triggers an active-status sync and then status requests to unblocked contacts, but
 * the contents of the list are never read. Failures are logged and not rethrown, so collection
 * continues, while cancellation still propagates.
 */
package com.zenrovex.letstalkh.data.status

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class StatusSyncCollector(
    private val repository: StatusRepository,
    private val scope: CoroutineScope,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        try {
            repository.syncActiveStatuses()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("StatusRepo", "Active status sync will retry", error)
        }
        // Ask each unblocked contact for its active statuses, at most once per user id unless the
        // request fails.
        repository.contactDao.getAllContacts()
            .filterNot {
                // A contact is skipped if either its userId or its pin is blocked.
                repository.securePreferences.isBlocked(it.userId) ||
                    repository.securePreferences.isBlocked(it.pin)
            }
            .forEach { contact ->
                if (repository.requested.add(contact.userId)) {
                    try {
                        repository.chatRepository.requestActiveStatuses(contact)
                    } catch (error: CancellationException) {
                        // The id is also removed on cancellation, so an interrupted request is
                        // retried on a later emission.
                        repository.requested.remove(contact.userId)
                        throw error
                    } catch (error: Exception) {
                        repository.requested.remove(contact.userId)
                        Log.w("StatusRepo", "Active status request will retry", error)
                    }
                }
            }
    }
}
