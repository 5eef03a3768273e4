/*
 * Watches call records and finishes an incoming group session that has not been joined once a
 * matching group call record is emitted.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallEntity
import kotlinx.coroutines.flow.FlowCollector

private class CallEntityCollector(
    private val manager: GroupCallManager
) : FlowCollector<CallEntity> {
    override suspend fun emit(value: CallEntity) {
        val session = manager.session.value
        // The session must match on both call id and group id.
        if (value.isGroup && session != null && session.id == value.callId &&
            session.groupId == value.peerId && session.incoming && !session.joined
        ) manager.finish(null)
    }
}
