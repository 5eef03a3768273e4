/*
 * Models each step of the registration flow as a closed set of states, so a `when` over them must
 * cover every case. Steps with nothing to carry are singletons. Steps that hold a PIN, email,
 * message, expiry, token or code are data classes.
 */
package com.zenrovex.letstalkh.ui.screens.auth

/**
 * Registration flow state.
 */
sealed class RegistrationUiState {
    data object Idle : RegistrationUiState()
    data object Loading : RegistrationUiState()
    data class PinAvailable(val pin: String) : RegistrationUiState()
    data class PinTaken(val message: String) : RegistrationUiState()
    data object SignupNeedsEmail : RegistrationUiState()
    data class EmailInUse(val email: String) : RegistrationUiState()
    data class OtpSent(val email: String, val expiresAt: Long) : RegistrationUiState()
    data class OtpError(val message: String) : RegistrationUiState()
    /**
     * Pairs the verified email with the token returned for it, so later steps can act on that
     * email.
     */
    data class OtpVerified(val email: String, val verificationToken: String) : RegistrationUiState()
    data class RecoveryCodeGenerated(val recoveryCode: String) : RegistrationUiState()
    data class Complete(val pin: String) : RegistrationUiState()
    data class Error(val message: String) : RegistrationUiState()
}
