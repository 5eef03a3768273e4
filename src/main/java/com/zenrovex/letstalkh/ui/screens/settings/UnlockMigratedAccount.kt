package com.zenrovex.letstalkh.ui.screens.settings

import com.zenrovex.letstalkh.data.MigrationIdentity

internal suspend fun MigrationImportViewModel.unlockMigratedAccount(
    identity: MigrationIdentity,
    newPassword: String,
) {
    // The user id is reserved before any key work, so the restore is claimed even if unlocking
    // fails.
    preferences.reserveAccountRestore(identity.userId)
    // A new master key is set up only when none is wrapped yet, so an existing one is kept.
    if (preferences.wrappedMasterKeyCipher == null) derivation.setupMasterKey(newPassword)
    // The derived key is wiped from memory once the database has been opened with it.
    derivation.unlockWithPin(newPassword).also { key -> try { database.initialize(key) } finally { key.fill(0) } }
}
