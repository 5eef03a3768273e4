/*
 * Pairs an action string with the member pin it applies to.
 */
package com.zenrovex.letstalkh.data.network

data class RespondToGroupRequestBody(
    val action: String,
    val member_pin: String
)
