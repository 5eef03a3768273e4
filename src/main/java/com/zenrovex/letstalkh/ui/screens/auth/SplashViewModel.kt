package com.zenrovex.letstalkh.ui.screens.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Arrays
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ViewModel for the Splash screen.
 * Checks if user is registered and whether app lock is enabled.
 * When app lock is disabled, it unlocks the database without a PIN.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val securePreferences: SecurePreferences,
    private val pinKeyDerivation: PinKeyDerivation,
    private val databaseHolder: DatabaseHolder
) : ViewModel() {

    fun isRegistered(): Boolean = securePreferences.isRegistered()

    fun isAppLockEnabled(): Boolean = securePreferences.isAppLockEnabled()

    /**
     * Initializes the database without a PIN when app lock is disabled.
     *
     * Returns true if:
     *  - The DB was already initialized, OR
     *  - App lock is off AND the PIN-less unlock succeeded → now initialized.
     *
     * Returns false if the user is not registered, if app lock is ON
     * (normal PIN unlock flow required) or if the PIN-less unlock failed.
     */
    suspend fun autoInitDatabaseIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        // Checked ahead of isInitialized(), so with app lock on this returns false even if the
        // database is already open.
        if (!isRegistered()) return@withContext false   // not registered — nothing to do
        if (isAppLockEnabled()) return@withContext false  // lock on — let unlock screen handle it

        if (databaseHolder.isInitialized()) return@withContext true  // already init

        return@withContext try {
            // Any exception from key derivation or initialize is caught below, logged by message
            // only, and turned into false; nothing is rethrown.
            val keyBytes = pinKeyDerivation.unlockWithoutPin()
            try {
                databaseHolder.initialize(keyBytes)
            } finally {
                // Wipes the key whether initialize succeeds or throws, so any reference kept to
                // this array sees only zeros afterwards.
                Arrays.fill(keyBytes, 0)
            }
            true
        } catch (e: Exception) {
            Log.e("SplashVM", "Auto init DB failed: ${e.message}")
            false
        }
    }
}
