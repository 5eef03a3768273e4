/*
 * Chooses the status stored for a finished call from its connection time, state, direction and the
 * status the caller requested.
 */
@file:JvmName("MissedCallEventKt")

package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallStatus

internal fun finishedCallStatus(info: ActiveCallInfo, requested: CallStatus): CallStatus = when {
    info.connectedAt != null -> CallStatus.ANSWERED
    // The call was still connecting and never connected: only an explicit decline is kept, and
    // anything else becomes FAILED.
    info.state == CallState.CONNECTING -> if (requested == CallStatus.DECLINED) {
        CallStatus.DECLINED
    } else {
        CallStatus.FAILED
    }
    // Example: an unconnected outgoing call with requested MISSED or ANSWERED becomes CANCELLED,
    // and an incoming one with ANSWERED becomes MISSED.
    requested == CallStatus.ANSWERED ||
        (requested == CallStatus.MISSED && info.direction == CallDirection.OUTGOING) ->
        if (info.direction == CallDirection.OUTGOING) CallStatus.CANCELLED else CallStatus.MISSED
    else -> requested
}
