/*
 * Runs a device-migration screen as a state machine over MigrationStep. generate exports an
 * encrypted staged archive under a random secret, continueWith checks the saved recovery code and
 * publishes that stage as a QR token, and saveMigrationFile writes a separate export, encrypted
 * with the recovery code, to a chosen Uri. A second path replaces the recovery code: sendOtp
 * checks the account's email and PIN with the server, then verifyOtp confirms the emailed code and
 * rotates in a new code. Most actions run through perform, where busy allows one action at a time
 * and exceptions become notice text. The staged file, its owner and its secret are set together
 * and wiped together by discardStage.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.zenrovex.letstalkh.data.ChatBackupRepository
import com.zenrovex.letstalkh.data.LocalMigrationTransfer
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.OtpRequest
import com.zenrovex.letstalkh.data.network.OtpVerifyRequest
import com.zenrovex.letstalkh.security.MigrationQr
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.auth.OtpSession
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

@HiltViewModel
class DataMigrationViewModel @Inject constructor(
    private val backups: ChatBackupRepository,
    private val transfer: LocalMigrationTransfer,
    private val preferences: SecurePreferences,
    private val api: LetsTalkhApi,
) : ViewModel() {
    /**
     * Only this class changes step, and the screen follows it; back and the action methods move it
     * between screens.
     */
    internal var step by mutableStateOf(MigrationStep.Start)
        private set
    var percent by mutableIntStateOf(0)
        private set
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var qr by mutableStateOf<String?>(null)
        private set
    var otpSession by mutableStateOf(OtpSession())
        private set
    var newCode by mutableStateOf("")
        private set

    /**
     * stage, stagedOwner and secret are set together only after a successful export, and
     * continueWith needs all three.
     */
    private var stage: File? = null
    private var stagedOwner: String? = null
    private var secret: ByteArray? = null
    private var export: Job? = null
    /**
     * Kept from sendOtp for verifyOtp and resendOtp, and cleared by clearOtp.
     */
    private var recoveryOwner: String? = null
    private var recoveryPin = ""

    /**
     * Only acts from Start; a null token from transfer.resume leaves the screen on Start.
     */
    fun resume() {
        if (step != MigrationStep.Start) return
        perform {
            val token = withContext(Dispatchers.IO) { transfer.resume() }
            if (token != null) showQr(token)
        }
    }

    fun generate() {
        if (busy || step != MigrationStep.Start) return
        busy = true; notice = null; percent = 0; step = MigrationStep.Exporting
        // The job is kept so stop can cancel the export.
        export = viewModelScope.launch {
            // The password is derived from the key and zeroed in finally; the key is zeroed there
            // unless it became secret.
            val key = MigrationQr.randomSecret()
            val password = MigrationQr.archivePassword(key)
            var archive: File? = null
            try {
                val owner = preferences.getUserId() ?: error("Sign in to start a migration.")
                withContext(Dispatchers.IO) {
                    val file = transfer.createStagedArchive()
                    // Assigned before export runs, so finally can delete a partly written file
                    // when export throws or is cancelled.
                    archive = file
                    backups.export(
                        Uri.fromFile(file), password, setOf("image", "video", "audio", "document"), true,
                        percent = { if (step == MigrationStep.Exporting) percent = it }, progress = {},
                    )
                }
                // The owner is read before the export, which ties the stage to the user signed in
                // when it started.
                stage = archive; stagedOwner = owner; secret = key; percent = 100; step = MigrationStep.Complete
            } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
                notice = error.message ?: "Could not generate the backup."
            } finally {
                // Discard the archive and key unless they were kept as the current stage
                if (archive == null || stage != archive) {
                    archive?.delete(); key.fill(0); step = MigrationStep.Start
                }
                // busy is cleared last, so a new generate can only start after cleanup.
                password.fill('\u0000'); busy = false
            }
        }
    }

    /**
     * The UI resets at once, and the cancelled coroutine's finally deletes the partial archive.
     */
    fun stop() { if (step == MigrationStep.Exporting) { step = MigrationStep.Start; percent = 0; notice = "Backup stopped."; export?.cancel() } }
    fun done() { if (step == MigrationStep.Complete) step = MigrationStep.Recovery }

    fun continueWith(code: String) = perform {
        // Both codes are normalized and compared with MessageDigest.isEqual; if normalize returns
        // null, the input is rejected as malformed.
        val saved = preferences.getRecoveryCode()?.let(RecoveryCodes::normalize)
            ?: error("Use Forgot recovery code to set up a recovery code.")
        val entered = RecoveryCodes.normalize(code) ?: error("Enter your 16-character recovery code.")
        require(MessageDigest.isEqual(saved.toByteArray(), entered.toByteArray())) { "Incorrect recovery code." }
        val file = stage ?: error("Generate a new backup first.")
        val key = secret ?: error("Generate a new backup first.")
        val owner = stagedOwner ?: error("Required value was null.")
        // The entered code goes to publish; after that the local stage is discarded and the secret
        // zeroed before the token is shown.
        val token = withContext(Dispatchers.IO) { transfer.publish(file, key, entered, owner) }
        discardStage(); showQr(token)
    }

    /**
     * Leaves the stage in place; it makes a fresh export with the recovery code as password and
     * checks the stage only to require a current backup by the same signed-in user.
     */
    fun saveMigrationFile(uri: Uri, code: String) = perform {
        val entered = RecoveryCodes.normalize(code) ?: error("Enter your 16-character recovery code.")
        val saved = preferences.getRecoveryCode()?.let(RecoveryCodes::normalize)
        require(saved != null && MessageDigest.isEqual(saved.toByteArray(), entered.toByteArray())) { "Incorrect recovery code." }
        val file = stage
        if (!preferences.isRegistered || preferences.getUserId() != stagedOwner || file == null || !file.isFile) {
            error("Generate a new backup first.")
        }
        percent = 0
        notice = "Saving migration file…"
        withContext(Dispatchers.IO) {
            // The progress callback writes export status text into notice.
            backups.export(
                uri,
                entered.toCharArray(),
                setOf("image", "video", "audio", "document"),
                true,
                percent = { percent = it },
                progress = { notice = it },
            )
        }
        percent = 100
        notice = "Migration file saved. Restore this file on your new device using your recovery code."
    }

    fun beginReset() {
        // Ignored while an action is running.
        if (busy) return; notice = null; step = MigrationStep.Reset
    }

    fun sendOtp(email: String, pin: String) = perform {
        // Resend timing uses elapsedRealtime, which wall-clock changes do not affect.
        check(otpSession.canResend(SystemClock.elapsedRealtime())) { "Please wait before requesting another QR." }
        val cleanEmail = email.trim(); val cleanPin = pin.trim()
        val owner = preferences.getUserId() ?: error("Sign in again to reset the recovery code.")
        // The account email and PIN are checked before an OTP is requested.
        requireRecoveryAccount(owner, cleanEmail, cleanPin)
        val body = api.requestOtp(OtpRequest(cleanEmail)).recoveryBody()
        check(body.email.equals(cleanEmail, ignoreCase = true)) { "Email verification failed." }
        // Stored only after the server confirms the email, for verifyOtp and resendOtp.
        recoveryOwner = owner; recoveryPin = cleanPin
        otpSession = otpSession.delivered(body.email, body.expires_in, SystemClock.elapsedRealtime())
        step = MigrationStep.VerifyEmail
    }
    /**
     * Reuses the stored email and PIN and passes the same canResend check.
     */
    fun resendOtp() = sendOtp(otpSession.email, recoveryPin)
    fun verifyOtp(otp: String) = perform {
        val owner = recoveryOwner ?: error("Required value was null.")
        // Expiry is checked locally before any network call.
        check(otpSession.expirySeconds(SystemClock.elapsedRealtime()) > 0) { "This QR has expired. Request a new email." }
        val email = otpSession.email
        // Rechecks the account with the stored PIN, so a change on the server between the two
        // steps fails here.
        requireRecoveryAccount(owner, email, recoveryPin)
        val body = api.verifyOtp(OtpVerifyRequest(otpSession.email, otp)).recoveryBody()
        // The user id is checked again so a sign-out or account switch during the request rejects
        // the result.
        check(body.status == "verified" && body.email.equals(otpSession.email, ignoreCase = true) &&
            body.verification_token.isNotBlank() && preferences.getUserId() == owner) { "Email verification failed." }
        val replacement = RecoveryCodes.generate()
        // The code is rotated before it is shown; clearOtp then drops the stored PIN and owner.
        withContext(Dispatchers.IO) { transfer.rotateRecoveryCode(owner, replacement) }
        clearOtp(); newCode = replacement; step = MigrationStep.NewCode
    }

    /**
     * Returns to Recovery while a stage exists, so the user can continue with the new code.
     */
    fun savedCode() { newCode = ""; step = if (stage == null) MigrationStep.Start else MigrationStep.Recovery }
    fun report(message: String) { notice = message }
    fun clearExpired() { qr = null; step = MigrationStep.Start; notice = "QR code has been expired" }
    fun startAnotherBackup() { qr = null; notice = null; step = MigrationStep.Start }
    /**
     * Returns true when the caller should leave the screen and false when the step was handled
     * here; while busy the press is ignored, and from Start or Complete the stage is discarded.
     */
    fun back(): Boolean = when {
        step == MigrationStep.Exporting -> { stop(); false }
        busy -> false
        else -> { notice = null; when (step) {
            MigrationStep.Reset, MigrationStep.VerifyEmail -> { clearOtp(); step = if (stage == null) MigrationStep.Start else MigrationStep.Recovery; false }
            MigrationStep.NewCode -> { savedCode(); false }
            MigrationStep.Recovery -> { step = MigrationStep.Complete; false }
            MigrationStep.Qr -> { qr = null; step = MigrationStep.Start; true }
            else -> { discardStage(); step = MigrationStep.Start; true }
        } }
    }

    private fun showQr(value: String) { qr = value; step = MigrationStep.Qr }
    private suspend fun requireRecoveryAccount(owner: String, email: String, pin: String) {
        val account = api.getAccountSettings().recoveryBody()
        check(account.user_id == owner && account.email_verified && account.email.isNotBlank() &&
            account.email.equals(email, ignoreCase = true) && account.pin.equals(pin, ignoreCase = true)) {
            "Enter the verified email address and LetsTalkh PIN for this account."
        }
    }
    private fun clearOtp() { otpSession = OtpSession(); recoveryPin = ""; recoveryOwner = null }
    /**
     * Zeroes the secret bytes before dropping the reference.
     */
    private fun discardStage() { stage?.delete(); stage = null; stagedOwner = null; secret?.fill(0); secret = null }
    private fun perform(action: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (busy) return; busy = true; notice = null
        viewModelScope.launch {
            try { action() } catch (error: CancellationException) { throw error } catch (error: Exception) {
                notice = error.message ?: "Could not complete this step. Try again."
            } finally { busy = false }
        }
    }
    private fun <T> Response<T>.recoveryBody(): T {
        if (!isSuccessful) {
            // Reads an {"error": "..."} message from the error body; any parse failure falls back
            // to the generic text.
            val serverMessage = runCatching { JsonParser.parseString(errorBody()?.string()).asJsonObject["error"].asString }.getOrNull()
            throw IllegalStateException(serverMessage ?: "The verification request failed. Try again.")
        }
        // A successful response with no body is treated as a failure.
        return body() ?: throw IllegalStateException("The server returned an empty response.")
    }
    /**
     * Deletes the staged file and zeroes the secret when the ViewModel is destroyed.
     */
    override fun onCleared() { discardStage() }
}
