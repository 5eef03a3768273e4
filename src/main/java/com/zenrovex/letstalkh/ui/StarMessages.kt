/*
 * Calls toggleStarred once per id, in list order, suspending on each call.
 */
package com.zenrovex.letstalkh.ui

internal suspend fun starMessages(model: ChatViewModel, messageIds: List<String>) {
    messageIds.forEach { id -> model.repository.toggleStarred(id) }
}
