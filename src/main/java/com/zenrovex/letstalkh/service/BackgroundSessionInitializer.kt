/*
 * Restores the database session without user input: access, registration and token checks come
 * first, an open database counts as success, and an enabled app lock stops the attempt before any
 * key is derived.
 */
package com.zenrovex.letstalkh.service

import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.SelfDestructManager
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackgroundSessionInitializer
@Inject
constructor(
        private val preferences: SecurePreferences,
        private val keys: PinKeyDerivation,
        private val database: DatabaseHolder,
        private val selfDestruct: SelfDestructManager,
) {
    suspend fun restore(): Boolean {
        if (!selfDestruct.checkLocalAccess()) return false
        if (!preferences.isRegistered || preferences.jwtToken.isNullOrBlank()) return false
        // This check runs before the app-lock test, so an already unlocked database is reused even
        // when app lock is on.
        if (database.isInitialized()) return true
        if (preferences.isAppLockEnabled) return false

        // Without an app lock the database key can be derived without a PIN
        val databaseKey = keys.unlockWithoutPin()
        try {
            database.initialize(databaseKey)
        } finally {
            // The key bytes are zeroed even when initialize throws.
            databaseKey.fill(0)
        }
        return true
    }
}
