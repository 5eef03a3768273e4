/*
 * Restores an existing account on a device that has none, and shows a signed-in user the code that
 * makes this possible. The code bundles the account PIN with the identity signing seed. verify
 * decodes such a code, rebuilds the keypair, proves it to the server and checks the PIN and email
 * against the account settings. On success it keeps the result in pending for restore to use.
 * restore then sets up encrypted storage, optionally imports a backup and activates messaging.
 * pending is the only state shared between the two calls, so verify must succeed before restore.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.data.AccountSettings
import com.zenrovex.letstalkh.data.ChatBackupRepository
import com.zenrovex.letstalkh.data.MigrationIdentity
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.RecoveryAccountUnavailable
import com.zenrovex.letstalkh.data.network.RecoverySettingsSession
import com.zenrovex.letstalkh.data.network.recoverOwnProfile
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.AccountMasterKey
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@HiltViewModel
class AccountRecoveryViewModel @Inject constructor(
    private val prefs: SecurePreferences,
    private val derivation: PinKeyDerivation,
    private val database: DatabaseHolder,
    private val sodium: LazySodiumAndroid,
    private val proof: IdentityProofClient,
    private val api: LetsTalkhApi,
    private val preKeys: PreKeyUploader,
    private val backups: ChatBackupRepository,
) : ViewModel() {

    /**
     * Set only by a successful verify and cleared by a new verify, clearAttempt or a completed
     * restore, so restore never runs on stale or failed verification.
     */
    private var pending: PendingAccount? = null

    /**
     * True once a master key exists. It is passed to validRecoveryPassword and decides whether
     * restore creates a new master key or reuses the existing one.
     */
    internal val hasPreparedVault: Boolean get() = prefs.hasMasterKey()

    /**
     * The password is used only to derive the PIN key, which is wiped at once. The returned code
     * is built from the stored PIN and identity private key, not from anything derived from the
     * password.
     */
    suspend fun reveal(password: String): String = withContext(Dispatchers.IO) {
        check(prefs.isRegistered) { "Sign in to view your master recovery key." }
        val key = derivation.unlockWithPin(password)
        key.fill(0)
        AccountMasterKey.encode(
            requireNotNull(prefs.pin),
            requireNotNull(prefs.identityPrivateKeyHex),
        )
    }

    internal suspend fun verify(
        raw: String,
        enteredPin: String,
        enteredEmail: String,
    ): VerifiedRecoveryIdentity {
        // Cleared first so a failed attempt cannot leave an earlier verified account in place for
        // restore.
        pending = null
        val verified = withContext(Dispatchers.IO) {
            check(!prefs.isRegistered) { "This device already has an account." }
            val (storedPin, master) = AccountMasterKey.decode(raw)
            // Sized for libsodium's signing keypair from a seed: a 64-byte secret key and a
            // 32-byte public key.
            val privateKey = ByteArray(64)
            val publicKey = ByteArray(32)
            try {
                require(storedPin == enteredPin) {
                    "This recovery code does not match the LetsTalkh PIN you entered."
                }
                check(sodium.cryptoSignSeedKeypair(publicKey, privateKey, master)) {
                    "Could not read the master recovery code."
                }
                val publicKeyHex = sodium.toHexStr(publicKey)
                val privateKeyHex = sodium.toHexStr(privateKey)
                val proofResponse = try {
                    proof.authenticate(storedPin, publicKeyHex, privateKeyHex)
                } catch (_: RecoveryAccountUnavailable) {
                    error(
                        "This key was accepted, but the account could not be found. " +
                            "An account permanently deleted in LetsTalkh cannot be restored with its key.",
                    )
                }
                val settingsResponse = api.getRecoveryAccountSettings(
                    RecoverySettingsSession(proofResponse.token),
                )
                // The profile is accepted only if the response succeeded and its user id, PIN and
                // public key (hex compared ignoring case) all match the proof. Otherwise it fails
                // with a single error.
                val settings = settingsResponse.body()
                    ?.takeIf {
                        settingsResponse.isSuccessful &&
                            it.user_id == proofResponse.user_id &&
                            it.pin == storedPin &&
                            publicKeyHex.equals(it.public_key_hex, ignoreCase = true)
                    }
                    ?: error("Could not verify your account profile. Try again online.")
                // A blank email is rejected even if the stored email were blank.
                require(
                    enteredEmail.isNotBlank() &&
                            enteredEmail.equals(settings.email, ignoreCase = true),
                ) { "This recovery code does not match the email you entered." }
                PendingAccount(
                    identity = MigrationIdentity(
                        pin = storedPin,
                        userId = proofResponse.user_id,
                        publicKey = publicKeyHex,
                        privateKey = privateKeyHex,
                        name = "",
                    ),
                    settings = settings,
                    token = proofResponse.token,
                )
            } finally {
                // Runs on success and failure alike. It wipes the seed and secret-key bytes, while
                // the hex copies live on in the pending account.
                master.fill(0)
                privateKey.fill(0)
            }
        }
        pending = verified
        // Only the public parts are returned to the caller. The private key and token stay in
        // pending.
        return VerifiedRecoveryIdentity(
            verified.identity.pin,
            verified.identity.userId,
            verified.identity.publicKey,
        )
    }

    internal fun clearAttempt() {
        pending = null
    }

    internal suspend fun restore(
        password: String,
        backup: Uri?,
        backupPassword: CharArray,
        onProgress: (String) -> Unit,
    ) {
        // This check happens before the outer try, so backupPassword is not wiped when no verified
        // account is pending.
        val verified = pending ?: throw IllegalStateException("Verify your recovery code again.")
        try {
            withContext(Dispatchers.IO) {
                require(validRecoveryPassword(password, hasPreparedVault)) {
                    "Enter a valid app password."
                }
                val identity = verified.identity
                // The restore is reserved for this user before anything is written.
                prefs.reserveAccountRestore(identity.userId)
                onProgress("Preparing your encrypted storage…")
                if (!prefs.hasMasterKey()) {
                    derivation.setupMasterKey(password)
                }
                val databaseKey = derivation.unlockWithPin(password)
                try {
                    database.initialize(databaseKey)
                } finally {
                    databaseKey.fill(0)
                }
                // Without a backup, tables are cleared only if an earlier attempt for this same
                // user left an owner marker. For example, a backup import that failed midway is
                // not left half-imported.
                if (backup == null) {
                    if (prefs.backupValue("history_restore_owner") == identity.userId ||
                        prefs.backupValue("migration_import_owner") == identity.userId
                    ) {
                        onProgress("Removing data from the unfinished restore…")
                        database.getDatabase().clearAllTables()
                    }
                } else {
                    try {
                        // The marker is saved before importing, so an interrupted import can be
                        // detected and cleared on a later attempt.
                        prefs.saveBackupValue("history_restore_owner", identity.userId)
                        backups.restoreRecoveredHistory(
                            backup,
                            backupPassword,
                            identity,
                            onProgress,
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        throw RecoveryBackupFailure(e)
                    }
                }
                onProgress("Activating messaging…")
                val oldToken = prefs.jwtToken
                // Decodes the hex private key two characters at a time, for example "ab01" becomes
                // 0xAB and 0x01.
                val privateKey = identity.privateKey.chunked(2)
                    .map { it.toInt(16).toByte() }.toByteArray()
                var committed = false
                try {
                    // The recovery token is installed temporarily so the profile and prekey calls
                    // authenticate as the recovered account.
                    prefs.jwtToken = verified.token
                    val profile = api.recoverOwnProfile(
                        identity.pin,
                        identity.userId,
                        identity.publicKey,
                    )
                    check(
                        preKeys.uploadRecoveryBundle(
                            identity.userId,
                            identity.publicKey,
                            privateKey,
                        ),
                    ) { "Could not activate messaging. Retry with the same app password." }
                    // Runs without cancellation so finishMigration and the committed flag cannot
                    // be split by cancellation.
                    withContext(NonCancellable) {
                        prefs.finishMigration(
                            identity = identity,
                            account = verified.settings,
                            token = verified.token,
                            recoveryCode = RecoveryCodes.generate(),
                            hiddenChats = emptyMap(),
                            ownProfile = profile,
                        )
                        committed = true
                    }
                } finally {
                    privateKey.fill(0)
                    // Any failure before commit restores the previous token, leaving the device as
                    // it was signed in before.
                    if (!committed) prefs.jwtToken = oldToken
                }
            }
            // Cleared only after success, so a failed restore can be retried without verifying
            // again.
            pending = null
        } finally {
            // Once past the pending check, the backup password is wiped whether restore succeeds
            // or throws.
            backupPassword.fill('\u0000')
        }
    }

    /**
     * Holds everything restore needs from verify, including the private key hex and the session
     * token.
     */
    private class PendingAccount(
        val identity: MigrationIdentity,
        val settings: AccountSettings,
        val token: String,
    )
}
