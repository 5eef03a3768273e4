/*
 * After one minute, leaves the conference if it is still current and its roster holds fewer than
 * two entries.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.delay

private suspend fun GroupCallManager.conferenceTimeout(id: String) {
    delay(60_000)
    if (session.value?.id == id && roster.size < 2) {
        leave(
            "No one joined the conference."
        )
    }
}
