/*
 * Validates incoming typing frames and keeps a list of the remote actors currently typing, each
 * expiring six seconds after its frame. A frame replaces its sender's entry for the same group or
 * pairwise chat. Expired entries are purged on each receive or by expire.
 */
package com.zenrovex.letstalkh.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class TypingTracker {
    private val state = MutableStateFlow<List<TypingActor>>(emptyList()); val flow = state.asStateFlow()
    @Synchronized fun receive(frame: IncomingTypingFrame, now: Long) {
        val sender = frame.senderId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) } ?: return
        val pin = frame.pin?.takeIf { it.matches(Regex("LT[0-9]{6}")) } ?: return
        val group = frame.groupId?.takeIf { it.isNotBlank() }
        val typing = frame.typing
        if (frame.type != "TYPING" || typing == null) return
        if (group != null && !group.matches(Regex("[A-Za-z0-9_-]{1,128}"))) return
        val purged = state.value.filterNot { it.expiresAt <= now || (it.userId == sender && it.groupId == group) }
        // Only the newest 512 actors are kept.
        state.value = if (typing) (purged + TypingActor(sender, pin, group, now + 6_000)).takeLast(512) else purged
    }
    @Synchronized fun expire(now: Long) { state.value = state.value.filter { it.expiresAt > now } }
    @Synchronized fun removeSender(id: String, pin: String? = null) {
        // id is also compared with pins, so a caller may pass either a user id or a pin.
        state.value = state.value.filterNot { it.userId == id || it.pin == id || (pin != null && it.pin == pin) }
    }
    @Synchronized fun clear() { state.value = emptyList() }
}
