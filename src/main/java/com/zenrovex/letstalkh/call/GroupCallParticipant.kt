/*
 * Immutable participant entry; status defaults to Connecting and video to no track.
 */
package com.zenrovex.letstalkh.call

import org.webrtc.VideoTrack

data class GroupCallParticipant(
    val id: String,
    val name: String,
    val status: String = "Connecting",
    val video: VideoTrack? = null
)
