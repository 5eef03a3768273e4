/*
 * Pairs the pin of the new admin with the caller's current pin.
 */
package com.zenrovex.letstalkh.data.network

data class ChangeGroupAdminBody(
    val new_admin_pin: String,
    val current_pin: String,
)
