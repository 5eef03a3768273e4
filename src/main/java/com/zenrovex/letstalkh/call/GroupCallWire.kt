/*
 * Pairs an optional group id and signal with a private-conference flag.
 */
package com.zenrovex.letstalkh.call

data class GroupCallWire(
    val groupId: String? = null,
    val signal: GroupCallSignal? = null,
    val privateConference: Boolean = false,
)
