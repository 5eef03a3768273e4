/*
 * Sends a shared location, then leaves location picking; if sending throws, picking stays on and
 * the exception message, possibly null, goes into error.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.SharedLocation

private suspend fun sendLocationAndReset(
    viewModel: BroadcastChatViewModel,
    point: SharedLocation,
    isPickingLocation: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        viewModel.sendLocation(point)
        isPickingLocation.value = false
    } catch (e: Exception) {
        error.value = e.message
    }
}
