/*
 * Reports a joined group by passing the invite payload's group id to the join callback.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.GroupInvitePayload

internal class AcceptGroupInviteJoinReporter(
    private val onJoined: (String) -> Unit,
    private val payload: GroupInvitePayload,
) {
    fun invoke() = onJoined(payload.groupId)
}
