/*
 * Holds the single confirmation pin string for an account-deletion request.
 */
package com.zenrovex.letstalkh.data

data class DeleteAccountRequest(
    val confirmation_pin: String,
)
