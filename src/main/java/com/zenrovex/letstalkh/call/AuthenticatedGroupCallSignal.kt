/*
 * Wraps a group call signal with its group, sender and private-conference flag.
 */
package com.zenrovex.letstalkh.call

data class AuthenticatedGroupCallSignal(
    val groupId: String,
    val sender: String,
    val signal: GroupCallSignal,
    val privateConference: Boolean = false
)
