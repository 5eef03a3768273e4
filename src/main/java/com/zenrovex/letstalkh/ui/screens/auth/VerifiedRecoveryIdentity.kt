/*
 * Holds a PIN, user ID and public key and checks them against a MigrationIdentity, comparing the
 * key without regard to letter case.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import com.zenrovex.letstalkh.data.MigrationIdentity

internal data class VerifiedRecoveryIdentity(
    val pin: String,
    val userId: String,
    val publicKey: String,
) {
    fun matches(identity: MigrationIdentity): Boolean =
        pin == identity.pin &&
            userId == identity.userId &&
            publicKey.equals(identity.publicKey, ignoreCase = true)
}
