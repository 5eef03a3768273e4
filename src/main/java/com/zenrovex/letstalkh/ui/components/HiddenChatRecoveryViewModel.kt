/*
 * Runs an email-OTP recovery that lets the signed-in user reset the passwords of a set of hidden
 * chats. begin records the target peer ids and the current user id, then send emails an OTP to the
 * account's verified address. acceptQr turns a scanned QR into the code, reveal must follow before
 * verify checks it with the server, and verify opens a five-minute window in which reset writes
 * the new passwords through SecurePreferences. Every suspending step runs through perform, which
 * sets busy and error. Compose reads the public state properties.
 */
package com.zenrovex.letstalkh.ui.components

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.google.gson.JsonParser
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.OtpRequest
import com.zenrovex.letstalkh.data.network.OtpVerifyRequest
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.auth.OtpSession
import com.zenrovex.letstalkh.ui.screens.auth.parseOtpQr
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

@HiltViewModel
class HiddenChatRecoveryViewModel @Inject constructor(
    private val preferences: SecurePreferences,
    private val api: LetsTalkhApi
) : ViewModel() {
    internal var step by mutableStateOf(HiddenRecoveryStep.Scan); private set
    var session by mutableStateOf(OtpSession()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var scannedCode by mutableStateOf(""); private set
    var revealed by mutableStateOf(false); private set
    /**
     * Peer ids whose hidden-chat passwords reset will change; begin stores its own copy of the
     * caller's set.
     */
    private var targets = emptySet<String>()
    /**
     * User id captured in begin; send, verify and reset all fail if preferences.userId has changed
     * since then, so recovery cannot finish under a different account.
     */
    private var owner: String? = null
    /**
     * Deadline on the elapsedRealtime clock; 0 means no successful verify in the current round.
     */
    private var verifiedUntil = 0L

    /**
     * Clearing first drops any code, session or verification left over from an earlier recovery
     * before the new OTP is requested.
     */
    suspend fun begin(peerIds: Set<String>) {
        clear()
        targets = peerIds.toSet()
        owner = preferences.userId
        send()
    }

    suspend fun send() = perform {
        if (targets.isEmpty() || owner == null || owner != preferences.userId)
            throw IllegalStateException("Sign in again to recover this chat.")
        if (!session.canResend(SystemClock.elapsedRealtime()))
            throw IllegalStateException("Please wait before requesting another QR.")
        val account = api.getAccountSettings().requireBody()
        if (!account.email_verified || account.email.isBlank())
            throw IllegalStateException("Set up and verify your email in Profile first.")
        val sent = api.requestOtp(OtpRequest(account.email)).requireBody()
        // The address the server echoes must match the account email, ignoring case, or the
        // session is not updated.
        if (!sent.email.equals(account.email, true))
            throw IllegalStateException("Email verification failed.")
        session = session.delivered(account.email, sent.expires_in, SystemClock.elapsedRealtime())
        scannedCode = ""
        revealed = false
        // A new OTP cancels any earlier verification, so verify has to succeed again before reset.
        verifiedUntil = 0L
        step = HiddenRecoveryStep.Scan
    }

    fun acceptQr(raw: String): Boolean {
        // Returns false without touching step or error while a request runs or once verification
        // has moved the flow to Reset.
        if (busy || step == HiddenRecoveryStep.Reset) return false
        if (session.expirySeconds(SystemClock.elapsedRealtime()) <= 0) {
            error = "This QR has expired. Request a new email."
            return false
        }
        // parseOtpQr yields null for content it does not recognise, which leaves the step
        // unchanged and only sets the error.
        val code = parseOtpQr(raw) ?: return (false).also {
            error = "Upload or scan the four-digit OTP QR from your email."
        }
        scannedCode = code
        revealed = false
        step = HiddenRecoveryStep.Reveal
        error = null
        return true
    }

    fun reveal() { if (scannedCode.isNotEmpty()) revealed = true }
    fun scanAgain() { scannedCode = ""; revealed = false; step = HiddenRecoveryStep.Scan; error = null }
    fun reportError(message: String) { error = message }

    suspend fun verify() = perform {
        // The code must have been revealed, be exactly four characters and belong to the same
        // signed-in user.
        if (!revealed || scannedCode.length != 4 || owner != preferences.userId)
            throw IllegalStateException("Reveal the PIN from your email QR first.")
        if (session.expirySeconds(SystemClock.elapsedRealtime()) <= 0)
            throw IllegalStateException("This QR has expired. Request a new email.")
        val account = api.getAccountSettings().requireBody()
        // Re-reads the account so an email changed after sending cannot be verified against the
        // old session address.
        if (!account.email_verified || !account.email.equals(session.email, true))
            throw IllegalStateException("Your recovery email changed. Request a new QR.")
        val verified = api.verifyOtp(OtpVerifyRequest(session.email, scannedCode)).requireBody()
        if (verified.status != "verified" ||
            !verified.email.equals(session.email, true) ||
            verified.verification_token.isBlank())
            throw IllegalStateException("Email verification failed.")
        // The verified state allows a password reset for five minutes.
        verifiedUntil = SystemClock.elapsedRealtime() + 300_000L
        scannedCode = ""
        revealed = false
        step = HiddenRecoveryStep.Reset
    }

    suspend fun reset(password: String, confirmation: String, completed: () -> Unit) = perform {
        if (step != HiddenRecoveryStep.Reset || verifiedUntil <= SystemClock.elapsedRealtime() ||
            owner != preferences.userId)
            throw IllegalStateException("Recovery has expired. Close this screen and start again.")
        // require throws IllegalArgumentException, which perform catches and shows as the error
        // text.
        require(password.isNotBlank()) { "Enter a password" }
        require(password == confirmation) { "Passwords do not match" }
        val account = api.getAccountSettings().requireBody()
        if (!account.email_verified || !account.email.equals(session.email, true))
            throw IllegalStateException("Your recovery email changed. Start recovery again.")
        // The password write runs on the IO dispatcher rather than the caller's thread.
        val changed = withContext(Dispatchers.IO) {
            preferences.resetHiddenChatPasswords(targets, password)
        }
        if (!changed) throw IllegalStateException("Could not reset this hidden chat. Please try again.")
        // State is wiped before completed runs, so the same targets cannot be reset twice.
        clear()
        completed()
    }

    fun clear() {
        targets = emptySet()
        owner = null
        verifiedUntil = 0L
        scannedCode = ""
        revealed = false
        session = OtpSession()
        error = null
        step = HiddenRecoveryStep.Scan
    }

    /**
     * A call made while another is busy returns at once and does nothing. Any other exception
     * becomes the error text, falling back to a generic message when it has none.
     */
    private suspend fun perform(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        try { action() } catch (cancellation: CancellationException) {
            // Cancellation must propagate instead of being shown as an error.
            throw cancellation
        } catch (error: Exception) {
            this.error = error.message ?: "Recovery failed. Please try again."
        } finally { busy = false }
    }

    /**
     * Turns a Retrofit response into its body or an exception whose message perform will display.
     */
    private fun <T> Response<T>.requireBody(): T {
        if (!isSuccessful) {
            // Any failure to read an "error" string from the error body, such as no body, non-JSON
            // text or a missing field, gives null, so a 500 reply shows "Request failed (500).
            // Please try again."
            val message = runCatching {
                JsonParser.parseString(errorBody()?.string())
                    .asJsonObject.get("error").asString
            }.getOrNull()
            throw IllegalStateException(message ?: "Request failed (${code()}). Please try again.")
        }
        // A successful status with no body is also treated as a failure.
        return body() ?: throw IllegalStateException("The server returned an empty response")
    }
}
