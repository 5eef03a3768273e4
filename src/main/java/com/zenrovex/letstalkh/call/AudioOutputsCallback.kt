/*
 * Builds a callback that forwards speaker-output changes to the call state manager.
 */
package com.zenrovex.letstalkh.call

internal fun audioOutputsCallback(stateManager: CallStateManager): (Boolean) -> Unit = { speaker ->
    stateManager.setSpeaker(speaker)
}
