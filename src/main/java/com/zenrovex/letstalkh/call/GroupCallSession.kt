/*
 * Holds one immutable snapshot of a group call's state, so changes are made by copying.
 */
package com.zenrovex.letstalkh.call

import org.webrtc.VideoTrack

/**
 * Speaker and camera default to video, historyPeer to groupId, and hostedByMe to not incoming.
 */
data class GroupCallSession(
    val id: String,
    val groupId: String,
    val name: String,
    val host: String,
    val video: Boolean,
    val incoming: Boolean,
    val joined: Boolean = false,
    val participants: List<GroupCallParticipant> = emptyList(),
    val muted: Boolean = false,
    val speaker: Boolean = video,
    val camera: Boolean = video,
    val localVideo: VideoTrack? = null,
    val error: String? = null,
    val startedAt: Long = System.currentTimeMillis(),
    val connectedAt: Long? = null,
    val privateConference: Boolean = false,
    val historyPeer: String = groupId,
    val hostedByMe: Boolean = !incoming
)
