/*
 * Imports an existing account onto this device, either through a live transfer started from a
 * scanned QR payload or from a backup file the user picks. acceptQr stores a QR payload only after
 * its expiry check passes, and import then chooses the transfer path whenever a payload is held.
 * import runs a fixed chain of steps: verify the backup, prove the key pair, authenticate with the
 * server, compare against the server's record, create the vault, restore chats and finish the
 * migration. The Compose state fields report this to the UI, and the finally block wipes the
 * secret, deletes the temp file and restores the prior token unless activation completed.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.data.ChatBackupRepository
import com.zenrovex.letstalkh.data.LocalMigrationTransfer
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.RecoverySettingsSession
import com.zenrovex.letstalkh.data.network.recoverOwnProfile
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.MigrationQr
import com.zenrovex.letstalkh.security.MigrationQrExpired
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.auth.VerifiedRecoveryIdentity
import com.zenrovex.letstalkh.ui.screens.auth.validRecoveryPassword
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@HiltViewModel
class MigrationImportViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val transfer: LocalMigrationTransfer,
    private val backups: ChatBackupRepository,
    internal val preferences: SecurePreferences,
    internal val derivation: PinKeyDerivation,
    internal val database: com.zenrovex.letstalkh.di.DatabaseHolder,
    private val api: LetsTalkhApi,
    private val sodium: LazySodiumAndroid,
    private val identityProof: IdentityProofClient
) : ViewModel() {
    /**
     * Re-entry guard: acceptQr refuses new payloads and import returns at once while a run is in
     * progress.
     */
    var busy by mutableStateOf(false)
        private set
    var progress by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var expired by mutableStateOf(false)
        private set
    var qrSelected by mutableStateOf(false)
        private set
    /**
     * Raw payload kept only after MigrationQr.expiry accepted it; its presence alone decides which
     * path import takes.
     */
    private var qr: String? = null
    internal val hasPreparedVault: Boolean get() = preferences.hasMasterKey()

    /**
     * Returns true both when the payload is stored and when it has expired, in which case only the
     * expired flag is set and nothing is stored. Only an IllegalArgumentException gives false,
     * with its message put in error.
     */
    fun acceptQr(raw: String): Boolean {
        if (busy) return false
        return try {
            MigrationQr.expiry(raw, System.currentTimeMillis())
            qr = raw
            qrSelected = true
            error = null
            true
        } catch (_: MigrationQrExpired) {
            expired = true
            true
        } catch (error: IllegalArgumentException) {
            this.error = error.message
            false
        }
    }
    fun clearQr() { qr = null; qrSelected = false; error = null }
    /**
     * Clears the expiry flag together with any stored payload, so a stale QR cannot be reused.
     */
    fun dismissExpiry() { expired = false; clearQr() }
    fun report(message: String) { error = message }

    internal fun import(
        uri: Uri?, code: String, newPassword: String,
        details: MigrationRecoveryDetails,
        expectedAccount: VerifiedRecoveryIdentity?,
        completed: () -> Unit
    ): Job = viewModelScope.launch {
        if (busy) return@launch
        busy = true
        error = null
        // The token from before the import is saved so the finally block can put it back if the
        // run never reaches activation.
        val protectedToken = preferences.jwtToken
        var activated = false
        var incoming: File? = null
        var password: CharArray? = null
        try {
            // require throws IllegalArgumentException, which the generic catch turns into the
            // message shown in error.
            require(!preferences.isRegistered) { "Import on a new device before creating another account" }
            require(validRecoveryPassword(newPassword, hasPreparedVault)) { "Enter a valid app password." }
            val pending = qr
            val output: File
            val importedUri: Uri
            var secret: CharArray
            // In the transfer path the secret comes from transfer.receive. In the file path it is
            // the typed code itself.
            if (pending != null) {
                // The temp file lives in noBackupFilesDir and is deleted in finally whatever the
                // outcome.
                output = File.createTempFile("migration-incoming-", ".ltbackup", context.noBackupFilesDir)
                incoming = output
                progress = "Connecting to your old device…"
                secret = transfer.receive(pending, code, output) { progress = "Receiving backup… $it%" }
                password = secret
                importedUri = Uri.fromFile(output)
            } else {
                val source = checkNotNull(uri) { "Choose a migration backup." }
                output = File.createTempFile("migration-incoming-", ".ltbackup", context.noBackupFilesDir)
                incoming = output
                progress = "Reading migration file…"
                withContext(Dispatchers.IO) {
                    // If openInputStream returns null, nothing is copied and the temp file stays
                    // empty.
                    context.contentResolver.openInputStream(source)?.use { input ->
                        output.outputStream().use { input.copyTo(it) }
                    }
                }
                importedUri = Uri.fromFile(output)
                secret = code.toCharArray()
                password = secret
            }
            progress = "Verifying migration file…"
            val identity = try {
                // A copy is passed so the held secret survives for restoreMigration. The held
                // array is wiped in finally through password.
                backups.inspectMigration(importedUri, output, secret.copyOf())
            } catch (failure: IllegalArgumentException) {
                // A typed recovery code may differ from its normalized form; retry once with that form.
                val normalized = RecoveryCodes.normalize(code)
                // The retry applies only to the file path, and only when normalizing yields a
                // non-null value that differs from what was typed. Otherwise the first failure
                // propagates.
                if (pending != null || normalized == null || normalized == code) throw failure
                // The old secret is zeroed before the reference moves, because finally only wipes
                // whatever password points to last.
                secret.fill('\u0000')
                secret = normalized.toCharArray()
                password = secret
                backups.inspectMigration(importedUri, output, secret.copyOf())
            }
            // The backup's PIN must equal the entered details, and if an expected account is given
            // it must also match.
            require(identity.pin == details.pin && (expectedAccount == null || expectedAccount.matches(identity))) {
                "This migration file belongs to a different LetsTalkh account."
            }
            // Decodes the hex text two characters per byte, so "0aff" becomes the bytes 0x0a and
            // 0xff (-1).
            val privateKey = identity.privateKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val publicKey = identity.publicKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            try {
                // Sign a random challenge to prove the imported key pair belongs together.
                val challenge = ByteArray(32).also(SecureRandom()::nextBytes)
                // Detached libsodium signatures are 64 bytes, and the challenge length of 32 is
                // passed explicitly to both calls.
                val signature = ByteArray(64)
                check(
                    sodium.cryptoSignDetached(signature, challenge, 32L, privateKey) &&
                        sodium.cryptoSignVerifyDetached(signature, challenge, 32, publicKey)
                ) { "Migration identity keys do not match" }
            } finally {
                // Key bytes are zeroed even when the signing check fails.
                privateKey.fill(0)
                publicKey.fill(0)
            }
            progress = "Checking account access…"
            val proof = identityProof.authenticate(identity.pin, identity.publicKey, identity.privateKey)
            require(proof.user_id == identity.userId) { "This account has changed since the migration file was created" }
            // A failed response or a null body leads to error(), whose message reaches the UI
            // through the generic catch.
            val authoritative = api.getRecoveryAccountSettings(RecoverySettingsSession(proof.token))
                .let { response -> response.takeIf { it.isSuccessful }?.body() }
                ?: error("Account access has expired. Reconnect the old device and export a new migration file.")
            // The server's record must agree with the backup on user id, PIN and public key, with
            // the hex compared case-insensitively.
            check(authoritative.user_id == identity.userId &&
                authoritative.pin == identity.pin &&
                authoritative.public_key_hex.equals(identity.publicKey, ignoreCase = true)
            ) { "The migration account does not match the server identity" }
            require(details.matches(authoritative)) {
                "This migration backup does not match the registered email and PIN you entered."
            }
            // The new token is installed before the profile and vault steps. If any later step
            // throws, finally reverts it to protectedToken.
            preferences.jwtToken = proof.token
            val account = api.recoverOwnProfile(identity.pin, identity.userId, identity.publicKey)
            progress = "Creating this device’s encrypted vault…"
            withContext(Dispatchers.IO) { unlockMigratedAccount(identity, newPassword) }
            // Groups the normalized code into blocks of four joined by hyphens, so ABCDEFGHIJKL
            // becomes ABCD-EFGH-IJKL. It is null if normalization fails.
            val normalizedNewCode = RecoveryCodes.normalize(code)
                ?.chunked(4)?.joinToString("-")
            val restored = backups.restoreMigration(importedUri, output, secret, identity) {
                progress = it
            }
            // NonCancellable keeps finishMigration, the code registration, the database refresh
            // and the activated flag together, even if the scope is cancelled midway.
            withContext(Dispatchers.IO + NonCancellable) {
                preferences.finishMigration(
                    identity = identity,
                    account = authoritative,
                    token = proof.token,
                    recoveryCode = normalizedNewCode,
                    hiddenChats = restored,
                    ownProfile = account
                )
                DismissedRecoveryCodeStore.register(context, identity.userId, normalizedNewCode)
                database.getDatabase().invalidationTracker.refreshVersionsAsync()
                // This is the only place activated becomes true, so only a full finish keeps the
                // new token.
                activated = true
            }
            clearQr()
            completed()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: MigrationQrExpired) {
            expired = true
        } catch (_: AEADBadTagException) {
            // A failed authentication tag is reported as a wrong code or password rather than as a
            // raw exception message.
            error = "Incorrect recovery code or migration file password."
        } catch (error: Exception) {
            this@MigrationImportViewModel.error = error.message ?: "Could not import this migration backup."
        } finally {
            // These cleanup steps run on every exit, including cancellation, and they also reset
            // busy and progress for the UI.
            password?.fill('\u0000')
            incoming?.delete()
            if (!activated) preferences.jwtToken = protectedToken
            busy = false
            progress = ""
        }
    }
}
