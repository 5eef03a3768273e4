/*
 * Holds one peer's call details and call history grouped under string keys, with every field
 * defaulted so CallDetailUiState() is an empty state.
 */
package com.zenrovex.letstalkh.ui.screens.calls

/**
 * As a data class, copy() changes single fields and equals compares all seven.
 */
data class CallDetailUiState(
    val peerId: String = "",
    val displayName: String = "",
    val peerPin: String = "",
    val profilePicUrl: String? = null,
    val groupedHistory: Map<String, List<DetailedCallRecord>> = emptyMap(),
    val isGroup: Boolean = false,
    val callPeerId: String = ""
)
