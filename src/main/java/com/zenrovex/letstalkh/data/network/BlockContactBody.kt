/*
 * Request body naming the blocking and blocked user pins.
 */
package com.zenrovex.letstalkh.data.network

data class BlockContactBody(
    val blocker_pin: String,
    val blocked_pin: String,
)
