/*
 * Starts a new call from a call log entry, choosing the group, video or voice callback from the
 * entry's flags.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.ui.screens.calls.CallLogDisplayItem

internal class CallsTabLogCallAction(
    private val log: CallLogDisplayItem,
    private val onStartGroupCall: (String, Boolean) -> Unit,
    private val onStartVideoCall: (String, String) -> Unit,
    private val onStartVoiceCall: (String, String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Group is checked first, so a group video entry goes to the group callback with isVideo,
        // and displayName is not passed.
        when {
            log.isGroup -> {
                onStartGroupCall(log.peerId, log.isVideo)
            }
            log.isVideo -> {
                onStartVideoCall(log.peerId, log.displayName)
            }
            else -> {
                onStartVoiceCall(log.peerId, log.displayName)
            }
        }
    }
}
