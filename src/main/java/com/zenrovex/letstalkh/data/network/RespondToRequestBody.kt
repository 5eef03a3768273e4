/*
 * Pairs an action string with the user pin that the action targets.
 */
package com.zenrovex.letstalkh.data.network

data class RespondToRequestBody(
    val action: String,
    val user_pin: String
)
