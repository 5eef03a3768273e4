/*
 * Passes the imported identity, account, proven token, recovery code, hidden-chat protections and
 * own profile to one finishMigration call. It then sets the caller's shared Ref flag.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import com.zenrovex.letstalkh.data.AccountSettings
import com.zenrovex.letstalkh.data.MigrationIdentity
import com.zenrovex.letstalkh.data.network.IdentityProofResponse
import com.zenrovex.letstalkh.data.network.PublicProfileResponse
import com.zenrovex.letstalkh.security.HiddenChatProtection

import kotlin.jvm.internal.Ref

private suspend fun MigrationImportViewModel.finishImport(
    identity: MigrationIdentity,
    account: AccountSettings,
    verified: IdentityProofResponse,
    recoveryCode: String,
    hiddenChats: Map<String, HiddenChatProtection>,
    ownProfile: PublicProfileResponse,
    complete: Ref.BooleanRef,
) {
    preferences.finishMigration(identity, account, verified.token, recoveryCode, hiddenChats, ownProfile)
    // The flag is set only after finishMigration returns, so an exception there leaves it false.
    complete.element = true
}
