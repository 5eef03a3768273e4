/*
 * Runs account sign-up on this device: the email code request and check, a PIN availability check,
 * signing key-pair creation, server registration, and resuming a setup left saved on the phone.
 * Each public action guards against repeats, sets uiState to Loading and does its network and
 * storage work on Dispatchers.IO in viewModelScope, then publishes the result state the screen
 * reacts to. currentEmail, verificationToken and currentLetsTalkhPin carry values between calls,
 * so requestOtp, verifyOtp and checkPinAvailability feed register. register and resumeSignup both
 * end in finishSignup, whose stored user id and ready flag confirmRecoveryCodeSaved requires.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.OtpRequest
import com.zenrovex.letstalkh.data.network.OtpVerifyRequest
import com.zenrovex.letstalkh.data.network.RecoveryAccountUnavailable
import com.zenrovex.letstalkh.data.network.RegisterRequest
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.AccountMasterKey
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

/**
 * All collaborators come from the Hilt constructor; the instance holds the in-progress sign-up
 * values across screens until it is cleared.
 */
@HiltViewModel
class RegistrationViewModel @Inject constructor(
    private val pinKeyDerivation: PinKeyDerivation,
    private val securePreferences: SecurePreferences,
    private val lazySodium: LazySodiumAndroid,
    private val api: LetsTalkhApi,
    private val databaseHolder: DatabaseHolder,
    private val preKeyUploader: PreKeyUploader,
    private val identityProof: IdentityProofClient,
) : ViewModel() {

    companion object {
        private const val TAG = "RegistrationVM"
    }

    /**
     * Keys are held as hex strings, either read back from the saved draft or freshly generated,
     * together with the recovery code shown at the end.
     */
    private data class SignupIdentity(
        val publicKey: String,
        val privateKey: String,
        val recoveryCode: String,
    )
    
    private val _uiState = MutableStateFlow<RegistrationUiState>(RegistrationUiState.Idle)
    val uiState: StateFlow<RegistrationUiState> = _uiState

    /**
     * Tracks the email, the sending flag and the resend timing, apart from uiState, so the
     * cooldown outlives screen state changes.
     */
    private val _otpSession = MutableStateFlow(OtpSession())
    val otpSession: StateFlow<OtpSession> = _otpSession
    
    // Store current values for registration flow
    private var currentLetsTalkhPin: String = pendingSignupPin.orEmpty()
    private var currentEmail: String = ""
    /**
     * Set by verifyOtp and sent with RegisterRequest; cleared whenever it can no longer match the
     * current email.
     */
    private var verificationToken: String = ""

    /**
     * Read from secure preferences on every access, so a non-null value means a sign-up draft is
     * currently stored on the device.
     */
    internal val pendingSignupPin: String?
        get() = securePreferences.pendingSignupPin()
    
    /**
     * Request OTP be sent to user's email
     */
    fun requestOtp(email: String) {
        val normalizedEmail = email.trim().lowercase()
        val session = _otpSession.value
        val now = SystemClock.elapsedRealtime()
        // Drops the call while a send is running, or when the same address is still inside its
        // resend wait.
        if (session.sending || (session.email == normalizedEmail && !session.canResend(now))) return
        // A token verified for another address must not be sent with this one.
        if (currentEmail != normalizedEmail) {
            verificationToken = ""
        }
        currentEmail = normalizedEmail
        // The same address keeps its existing session and timing; a new address starts from an
        // empty OtpSession.
        _otpSession.value = (session.takeIf { it.email == normalizedEmail } ?: OtpSession())
            .copy(email = normalizedEmail, sending = true)
        _uiState.value = RegistrationUiState.Loading
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.requestOtp(OtpRequest(normalizedEmail, true))
                if (response.isSuccessful && response.body() != null) {
                    // The accepted session is built from the snapshot read at entry, using the
                    // server's expires_in and the elapsed time after the reply.
                    val accepted = session.delivered(normalizedEmail, response.body()!!.expires_in, SystemClock.elapsedRealtime())
                    _otpSession.value = accepted
                    _uiState.value = RegistrationUiState.OtpSent(normalizedEmail, accepted.expiresAt)
                } else if (response.code() == 409 && errorCode(response) == "email_in_use") {
                    _uiState.value = RegistrationUiState.EmailInUse(normalizedEmail)
                } else {
                    // HTTP 429 gets the wait message; every other failure gets the generic send
                    // message.
                    _uiState.value = RegistrationUiState.OtpError(
                        if (response.code() == 429) "A code was recently sent. Please wait before requesting another."
                        else "Could not send the email. Please try again."
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "OTP request failed: ${e.message}", e)
                _uiState.value = RegistrationUiState.OtpError("Cannot reach server. Please check your internet connection and try again.")
            } finally {
                // Runs on success, failure and exception, so the sending guard at the top cannot
                // stay set.
                _otpSession.value = _otpSession.value.copy(sending = false)
            }
        }
    }
    
    /**
     * Verify the OTP code entered by user
     */
    fun verifyOtp(email: String, otp: String) {
        // Repeated taps while a request is running are ignored.
        if (_uiState.value is RegistrationUiState.Loading) return
        // Anything other than exactly four digits returns without changing state, e.g. "0123"
        // proceeds, "123" or "12345" does nothing.
        if (!otp.matches(Regex("[0-9]{4}"))) return
        _uiState.value = RegistrationUiState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.verifyOtp(OtpVerifyRequest(email, otp))
                if (response.isSuccessful) {
                    // Kept for register, which reads it when it starts.
                    verificationToken = response.body()!!.verification_token
                    _uiState.value = RegistrationUiState.OtpVerified(email, verificationToken)
                } else {
                    _uiState.value = RegistrationUiState.OtpError("Invalid OTP code. Please try again.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "OTP verify failed: ${e.message}", e)
                _uiState.value = RegistrationUiState.OtpError("Cannot reach server. Please check your internet connection and try again.")
            }
        }
    }
    
    fun checkPinAvailability(pin: String) {
        // Only length and prefix are checked here, e.g. "LT123456" has eight characters and passes
        // to the next checks.
        if (pin.length != 8 || !pin.startsWith("LT")) {
            _uiState.value = RegistrationUiState.PinTaken("PIN must be LT + 6 digits")
            return
        }

        // A PIN matching the saved draft is accepted locally, with no server call.
        if (securePreferences.isPendingSignup(pin)) {
            currentLetsTalkhPin = pin
            _uiState.value = RegistrationUiState.PinAvailable(pin)
            return
        }
        // While a draft exists, any other PIN is refused so the draft's keys stay paired with its
        // own PIN; register repeats this rule.
        if (pendingSignupPin != null) {
            _uiState.value = RegistrationUiState.PinTaken("Use the PIN from your saved setup.")
            return
        }

        // The PIN already stored on this device is rejected before asking the server.
        if (securePreferences.getLetsTalkhPin() == pin) {
            _uiState.value = RegistrationUiState.PinTaken("PIN already in use")
            return
        }

        _uiState.value = RegistrationUiState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.checkPinAvailability(pin)
                if (!response.isSuccessful) {
                    _uiState.value = RegistrationUiState.PinTaken("Could not verify PIN")
                    return@launch
                }

                if (response.body()!!.available) {
                    currentLetsTalkhPin = pin
                    _uiState.value = RegistrationUiState.PinAvailable(pin)
                } else {
                    _uiState.value = RegistrationUiState.PinTaken("PIN already in use, try again")
                }
            } catch (e: Exception) {
                Log.e(TAG, "PIN check failed: ${e.message}", e)
                // Still allow as available if server check fails
                currentLetsTalkhPin = pin
                _uiState.value = RegistrationUiState.PinAvailable(pin)
            }
        }
    }

    /**
     * Resumes a saved draft: unlocks the vault with the password, proves the draft identity to the
     * server through identityProof, then finishes with the same steps as register.
     */
    internal fun resumeSignup(password: String) {
        val savedPin = pendingSignupPin ?: return
        if (_uiState.value is RegistrationUiState.Loading) return
        _uiState.value = RegistrationUiState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val saved = savedSignup()
                // Without a master key the vault cannot be unlocked, so the flow returns to the
                // email step.
                if (!securePreferences.hasMasterKey()) {
                    _uiState.value = RegistrationUiState.SignupNeedsEmail
                    return@launch
                }
                // A SecurityException from here or later is shown as a password mismatch by the
                // catch below.
                unlockSignupVault(password)
                val identity = identityProof.authenticate(
                    savedPin, saved.publicKey, saved.privateKey,
                )
                currentLetsTalkhPin = savedPin
                finishSignup(savedPin, saved, identity.user_id, identity.token)
            } catch (_: RecoveryAccountUnavailable) {
                _uiState.value = RegistrationUiState.SignupNeedsEmail
            } catch (e: CancellationException) {
                throw e
            } catch (_: SecurityException) {
                _uiState.value = RegistrationUiState.Error("This app password doesn’t match the saved setup.")
            } catch (_: Exception) {
                _uiState.value = RegistrationUiState.Error("Setup is saved on this phone. Check your connection and tap Continue setup to retry.")
            }
        }
    }

    /**
     * checkNotNull throws IllegalStateException if any draft part is missing, which callers show
     * as a generic error.
     */
    private fun savedSignup() = SignupIdentity(
        publicKey = checkNotNull(securePreferences.getIdentityPublicKeyHex()),
        privateKey = checkNotNull(securePreferences.getIdentityPrivateKeyHex()),
        recoveryCode = checkNotNull(securePreferences.getRecoveryCode()),
    )

    /**
     * The derived key is zeroed in finally, even when database initialization throws.
     */
    private fun unlockSignupVault(securityPassword: String) {
        val masterKey = pinKeyDerivation.unlockWithPin(securityPassword)
        try {
            databaseHolder.initialize(masterKey)
        } finally {
            masterKey.fill(0)
        }
    }

    private suspend fun finishSignup(
        pin: String,
        signup: SignupIdentity,
        registeredId: String,
        token: String,
    ) {
        // Kept so a failed upload can put the previous token back.
        val previousToken = securePreferences.getJwtToken()
        securePreferences.setJwtToken(token)
        // Decodes hex in pairs: "0aff" becomes 0x0a and "ff" = 255, which toByte turns into -1.
        val privateKey = signup.privateKey.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
        var uploaded = false
        try {
            // Up to three upload attempts, waiting 750 ms before the second and 1500 ms before the
            // third; later iterations are skipped once one succeeds.
            repeat(3) { attempt ->
                if (!uploaded) {
                    if (attempt > 0) kotlinx.coroutines.delay(750L * attempt)
                    uploaded = preKeyUploader.uploadInitialBundle(
                        registeredId, signup.publicKey, privateKey,
                    )
                }
            }
            // register shows this message after "Registration failed:"; resumeSignup replaces it
            // with its own retry text.
            if (!uploaded) throw IllegalStateException(
                "Secure messaging setup is saved. Tap Continue setup to retry.",
            )
        } catch (error: Exception) {
            // Any failure restores the earlier token and rethrows, so the new token stays only
            // after a successful upload.
            securePreferences.setJwtToken(previousToken)
            throw error
        } finally {
            // The decoded private key bytes are zeroed on every path.
            privateKey.fill(0)
        }
        // Written only after the upload; confirmRecoveryCodeSaved refuses to continue until the
        // user id and this flag are set.
        securePreferences.saveUserId(registeredId)
        securePreferences.setServerIdentityReady(true)
        securePreferences.saveLetsTalkhPin(pin)
        _uiState.value = RegistrationUiState.RecoveryCodeGenerated(signup.recoveryCode)
    }

    /**
     * Complete registration with email + PIN
     */
    fun register(securityPassword: String) {
        // A second tap during a running request is ignored.
        if (_uiState.value is RegistrationUiState.Loading) return
        // Values are captured before launching, so changes made while the request runs do not
        // affect it.
        val pin = currentLetsTalkhPin
        val email = currentEmail
        val token = verificationToken
        _uiState.value = RegistrationUiState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each failed check throws IllegalStateException, and its message reaches the user
                // through the catch at the end.
                check(!securePreferences.isRegistered()) {
                    "This device already has an active account."
                }
                check(!securePreferences.hasPendingAccountRestore()) {
                    "Finish restoring your existing account before creating a new one on this device."
                }
                check(pendingSignupPin == null || pendingSignupPin == pin) {
                    "Continue the saved setup with its original PIN."
                }
                // New keys are saved as a draft before the server is contacted, so an interrupted
                // run can later resume with the same keys and PIN.
                val saved = if (securePreferences.isPendingSignup(pin)) {
                    savedSignup()
                } else {
                    val keyPair = lazySodium.cryptoSignKeypair()
                    SignupIdentity(
                        keyPair.publicKey.asHexString,
                        keyPair.secretKey.asHexString,
                        RecoveryCodes.generate(),
                    ).also {
                        securePreferences.saveSignupDraft(
                            pin, it.publicKey, it.privateKey, it.recoveryCode,
                        )
                    }
                }
                // The master key is created only once; retries unlock the existing one with the
                // same password.
                if (!securePreferences.hasMasterKey()) {
                    pinKeyDerivation.setupMasterKey(securityPassword)
                }
                unlockSignupVault(securityPassword)
                // Cleared here and set again only by finishSignup, so a failed run never leaves
                // the identity marked ready.
                securePreferences.setServerIdentityReady(false)

                val response = api.registerIdentity(
                    RegisterRequest(pin, saved.publicKey, email, token),
                )
                // A 409 is either a taken email, which restarts the email step, or an identity the
                // server already has, which is then proved with the saved keys.
                val (registeredId, registeredToken) = if (response.code() == 409) {
                    if (errorCode(response) == "email_in_use") {
                        verificationToken = ""
                        _otpSession.value = OtpSession()
                        _uiState.value = RegistrationUiState.EmailInUse(email)
                        return@launch
                    }
                    // Already registered on the server: authenticate with the saved identity instead.
                    identityProof.authenticate(pin, saved.publicKey, saved.privateKey)
                        .let { it.user_id to it.token }
                } else if (response.code() == 401) {
                    // A 401 means the verification was not accepted, so the token and OTP session
                    // are cleared and the email step is required again.
                    response.errorBody()?.close()
                    verificationToken = ""
                    _otpSession.value = OtpSession()
                    _uiState.value = RegistrationUiState.SignupNeedsEmail
                    return@launch
                } else {
                    // Success needs a 2xx reply with a non-blank user_id and token; anything else
                    // closes the error body and throws with the HTTP code.
                    val registered = response.body()?.takeIf {
                        response.isSuccessful && it.user_id.isNotBlank() && !it.token.isNullOrBlank()
                    } ?: run {
                        response.errorBody()?.close()
                        throw IllegalStateException("Server registration failed (HTTP ${response.code()})")
                    }
                    registered.user_id to checkNotNull(registered.token)
                }

                finishSignup(pin, saved, registeredId, registeredToken)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = RegistrationUiState.Error("Registration failed: ${e.message}")
            }
        }
    }

    /**
     * Reads the JSON "code" field of the error body, giving null when there is no body or it is
     * not valid JSON; use closes the body afterward.
     */
    private fun errorCode(response: Response<*>): String? =
        response.errorBody()?.use {
            runCatching { JSONObject(it.string()).optString("code") }.getOrNull()
        }

    /**
     * Allowed only while the recovery code screen is showing; it combines the current PIN with the
     * stored private key.
     */
    internal fun masterRecoveryKey(): String {
        check(_uiState.value is RegistrationUiState.RecoveryCodeGenerated)
        return AccountMasterKey.encode(
            currentLetsTalkhPin, checkNotNull(securePreferences.getIdentityPrivateKeyHex())
        )
    }

    /**
     * Called when user confirms they saved the recovery code
     */
    fun confirmRecoveryCodeSaved() {
        // Requires both the stored user id and the ready flag that finishSignup writes after a
        // successful upload.
        if (securePreferences.getUserId()?.isNotBlank() != true ||
            !securePreferences.isServerIdentityReady()) {
            _uiState.value = RegistrationUiState.Error(
                "Your secure network identity is not ready. Please retry registration."
            )
            return
        }
        // Initialize database for the new user
        try {
            // A failure here is only logged, and the flow still moves to Complete.
            val masterKey = pinKeyDerivation.unlockWithoutPin()
            databaseHolder.initialize(masterKey)
            masterKey.fill(0)
        } catch (e: Exception) {
            Log.e(TAG, "DB init after reg failed: ${e.message}")
        }
        _uiState.value = RegistrationUiState.Complete(currentLetsTalkhPin)
    }
    
    /**
     * Returns the screen to Idle; the stored email, token and PIN values are kept.
     */
    fun resetState() {
        _uiState.value = RegistrationUiState.Idle
    }
}
