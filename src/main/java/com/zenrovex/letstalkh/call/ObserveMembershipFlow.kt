/*
 * Watches the joined members of the current group call's group and keeps the manager's `admitted`,
 * `names` and `roster` in step with them. The group id comes from the session and is null for
 * private conferences. Member lists settle for 500 ms before use, and the call is left as soon as
 * this user or the host is no longer joined.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend fun GroupCallManager.observeMembershipFlow() {
    // A null id or an uninitialised database yields an empty list, so a non-private session ends
    // up calling leave.
    session.map { it?.takeIf { s -> !s.privateConference }?.groupId }
        .distinctUntilChanged()
        .flatMapLatest { gid ->
            if (gid == null || !db.isInitialized()) flowOf(emptyList<GroupMemberEntity>())
            else db.groupDao().getMembersFlow(gid).catch { emit(emptyList<GroupMemberEntity>()) }
        }
        .debounce(500L)
        .collect { members ->
            val s = session.value ?: return@collect
            if (s.error != null || s.privateConference) return@collect
            val admittedNow = members.filter { it.status == "joined" }
                .map { it.memberUserId.ifBlank { it.memberPin } }.toSet()
            // Leave once either this user or the host is no longer a joined member.
            if (myId !in admittedNow || s.host !in admittedNow) { leave(); return@collect }
            admitted = admittedNow
            names = members.filter { it.status == "joined" }
                .associate { it.memberUserId.ifBlank { it.memberPin } to it.displayName.ifBlank { it.memberPin } }
            // The roster only shrinks here: for example, [a, b, c] with c no longer joined becomes
            // [a, b], and only the host broadcasts it.
            val newRoster = roster.filter { it in admittedNow }
            if (newRoster != roster) {
                roster = newRoster
                if (s.host == myId) emit(GroupCallSignal(s.id, "ROSTER", members = roster))
                applyRoster(roster)
            }
        }
}
