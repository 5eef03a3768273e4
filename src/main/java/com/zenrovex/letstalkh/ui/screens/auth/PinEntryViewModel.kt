/*
 * Unlocks the app locally and enforces a five-failure self-destruct limit. A successful PIN or
 * device authentication yields a key, which is passed to the database holder and then zeroed.
 * Outcomes are published as a state flow. The current state gates every entry point, and each
 * failure either reports the remaining attempts or triggers the wipe.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.SelfDestructManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Drives the local unlock flow: PIN, device authentication, self-destruct policy. */
@HiltViewModel
class PinEntryViewModel @Inject constructor(
    private val pinKeyDerivation: PinKeyDerivation,
    private val securePreferences: SecurePreferences,
    private val selfDestructManager: SelfDestructManager,
    private val databaseHolder: DatabaseHolder,
) : ViewModel() {
    private val _uiState = MutableStateFlow<PinEntryUiState>(PinEntryUiState.Idle)
    val uiState: StateFlow<PinEntryUiState> = _uiState

    /** Verify the PIN, initialise the database, and authenticate. */
    fun authenticate(pin: String) {
        if (!canAttempt()) return
        // Set before launching, so a second tap sees Loading and is ignored by canAttempt.
        _uiState.value = PinEntryUiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val key = pinKeyDerivation.unlockWithPin(pin)
                try {
                    databaseHolder.initialize(key)
                    // Even a correct PIN leads to a wipe once the stored failure count has reached
                    // five.
                    if (securePreferences.getFailedAuthCount() >= 5) {
                        wipe()
                    } else {
                        _uiState.value = PinEntryUiState.Authenticated
                    }
                } finally {
                    // Runs whether initialize succeeds or throws, so the key bytes are cleared on
                    // both paths.
                    key.fill(0)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // wrong PIN.
                throw cancelled
            } catch (error: Exception) {
                unlockFailed("Could not unlock with this PIN")
            }
        }
    }

    /** After a successful device authentication, unlock the key without the PIN,
     *  initialise the database, and authenticate. */
    fun onBiometricSuccess() {
        if (!canAttempt()) return
        _uiState.value = PinEntryUiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val key = pinKeyDerivation.unlockWithoutPin(true)
                try {
                    databaseHolder.initialize(key)
                    _uiState.value = PinEntryUiState.Authenticated
                } finally {
                    key.fill(0)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                unlockFailed("Could not open the app after device authentication")
            }
        }
    }

    /** A biometric/device failure still consumes the PIN fallback attempt budget. */
    fun onBiometricRejected() {
        if (!canAttempt()) return
        // Returns the new count. From 2 it becomes 3, giving Failed with 2 remaining. From 4 it
        // becomes 5 and self-destructs.
        val failCount = securePreferences.incrementFailedAuth()
        if (failCount >= 5) {
            _uiState.value = PinEntryUiState.SelfDestructTriggered
            viewModelScope.launch { selfDestructManager.executeSelfDestruct() }
        } else {
            _uiState.value = PinEntryUiState.Failed(
                "Biometric attempt did not match",
                5 - failCount,
            )
        }
    }

    /**
     * False while Loading, Authenticated or SelfDestructTriggered, so attempts are blocked during
     * an unlock and after a final outcome.
     */
    private fun canAttempt(): Boolean =
        _uiState.value == PinEntryUiState.Idle || _uiState.value is PinEntryUiState.Failed

    private suspend fun unlockFailed(message: String) {
        // Reads the stored count without incrementing it. A count of 3 gives 2 remaining, and 5 or
        // more wipes.
        val remaining = 5 - securePreferences.getFailedAuthCount()
        if (remaining <= 0) wipe() else _uiState.value = PinEntryUiState.Failed(message, remaining)
    }

    private suspend fun wipe() {
        // Published before the wipe starts, so the UI reacts while executeSelfDestruct is still
        // suspended.
        _uiState.value = PinEntryUiState.SelfDestructTriggered
        selfDestructManager.executeSelfDestruct()
    }
}
