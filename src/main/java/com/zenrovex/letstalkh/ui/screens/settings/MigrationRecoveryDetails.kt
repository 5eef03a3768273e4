/*
 * Holds a recovery PIN and email to test against account settings.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import com.zenrovex.letstalkh.data.AccountSettings

data class MigrationRecoveryDetails(
    val pin: String,
    val email: String,
) {
    fun matches(account: AccountSettings): Boolean =
        account.pin == pin &&
            email.isNotBlank() &&
            email.equals(account.email, ignoreCase = true)
}
