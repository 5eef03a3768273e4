/*
 * After one minute, reports a call that is still current as unanswered, then leaves if its roster
 * holds fewer than two.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.delay

private suspend fun GroupCallManager.reportIfUnanswered(call: GroupCallSession) {
    delay(60_000)
    if (session.value?.id == call.id) {
        reportUnanswered(call)
        if (roster.size < 2) leave("No one joined the call.")
    }
}
