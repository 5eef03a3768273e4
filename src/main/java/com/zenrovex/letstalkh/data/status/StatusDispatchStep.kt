/*
 * Sends any scheduled chat messages that are now due.
 */
package com.zenrovex.letstalkh.data.status

internal class StatusDispatchStep(
    private val repository: StatusRepository,
) {
    suspend fun run() {
        repository.chatRepository.dispatchDueScheduledMessages()
    }
}
