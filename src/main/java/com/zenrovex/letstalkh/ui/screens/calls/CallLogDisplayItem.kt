/*
 * Holds one ready-to-show call log row: the peer, how many calls it stands for, its newest time
 * both raw and formatted, and flags for missed, video, favourite and group.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import com.zenrovex.letstalkh.data.db.entities.CallDirection

data class CallLogDisplayItem(
    val peerId: String,
    val displayName: String,
    val peerPin: String,
    val profilePicUrl: String?,
    val isMissed: Boolean,
    val isVideo: Boolean,
    val direction: CallDirection,
    val count: Int,
    val formattedTime: String,
    val latestTimestamp: Long,
    val isFavourite: Boolean = false,
    val statusText: String = "",
    val isGroup: Boolean = false
)
