/*
 * The available call audio outputs, with their selected and connecting ids.
 */
package com.zenrovex.letstalkh.call

data class CallAudioOutputState(
    val available: List<CallAudioOutput> = emptyList(),
    val selectedId: Int? = null,
    val connectingId: Int? = null,
)
