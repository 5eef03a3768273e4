/*
 * States of PIN entry, where Failed carries a message and the attempts remaining, and
 * SelfDestructTriggered is an outcome separate from Authenticated.
 */
package com.zenrovex.letstalkh.ui.screens.auth

sealed class PinEntryUiState {
    data object Idle          : PinEntryUiState()
    data object Loading       : PinEntryUiState()
    data object Authenticated : PinEntryUiState()
    data class Failed(val message: String, val attemptsRemaining: Int) : PinEntryUiState()
    data object SelfDestructTriggered : PinEntryUiState()
}
