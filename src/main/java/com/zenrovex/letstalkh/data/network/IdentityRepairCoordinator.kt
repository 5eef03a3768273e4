/*
 * Confirms that the server has a pre-key record for this device and repairs the signed pre-key
 * when it is absent or a refresh is requested. Each check runs under a mutex on the IO dispatcher.
 * ensureReady reads the PIN and identity key pair from SecurePreferences, then looks up the
 * pre-key count with the stored user id. When that lookup is skipped or fails, it authenticates
 * with proof, stores the new token and user id, and retries the lookup. The outcome is saved as
 * the server-identity-ready flag and returned.
 */
package com.zenrovex.letstalkh.data.network

import android.util.Log
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Verifies that the server holds this device's identity and signed pre-key,
 * re-authenticating and repairing the signed pre-key when needed.
 *
 * The mutex serializes concurrent callers.
 */
@Singleton
class IdentityRepairCoordinator @Inject constructor(
    private val api: LetsTalkhApi,
    private val preKeyUploader: PreKeyUploader,
    private val preferences: SecurePreferences,
    private val proof: IdentityProofClient
) {
    /**
     * Held for the whole check so overlapping calls run one after another.
     */
    private val mutex = Mutex()

    /**
     * Returns true only when the server reports a signed pre-key or the repair upload succeeds;
     * refreshPreKey forces the upload even when one exists.
     */
    suspend fun ensureReady(refreshPreKey: Boolean = false): Boolean {
        return mutex.withLock {
                withContext(Dispatchers.IO) {
                    // Normalized before use, so " ab1 " becomes "AB1".
                    val pin = preferences.getPin()?.trim()?.uppercase()
                    val publicKey = preferences.getIdentityPublicKeyHex()
                    val privateKey = preferences.getIdentityPrivateKeyHex()
                    // Missing credentials clear the ready flag without any network call.
                    if (pin.isNullOrBlank() || publicKey.isNullOrBlank() || privateKey.isNullOrBlank()) {
                        preferences.setServerIdentityReady(false)
                        return@withContext false
                    }
                    val userId = preferences.getUserId()
                    try {
                        // A missing user id skips the lookup and goes straight to re-authentication.
                        val countResponse = userId?.takeIf { it.isNotBlank() }?.let { api.getPreKeyCount(it) }
                        val activeUserId: String
                        val count = if (countResponse != null && countResponse.isSuccessful && countResponse.body() != null) {
                            activeUserId = requireNotNull(userId)
                            requireNotNull(countResponse.body())
                        } else {
                            val authenticated = proof.authenticate(pin, publicKey, privateKey)
                            preferences.setJwtToken(authenticated.token)
                            preferences.saveUserId(authenticated.user_id)
                            activeUserId = authenticated.user_id
                            val retry = api.getPreKeyCount(activeUserId)
                            // A failed retry after fresh authentication throws, which the generic
                            // handler below turns into false.
                            check(retry.isSuccessful) { "Could not verify encryption key availability" }
                            checkNotNull(retry.body())
                        }
                        if (!refreshPreKey && count.has_signed_prekey) {
                            preferences.setServerIdentityReady(true)
                            return@withContext true
                        }
                        // Decodes hex two characters at a time, e.g. "0aff" gives 0x0A and 0xFF
                        // (-1); a non-hex character throws and is caught below.
                        val privateKeyBytes = privateKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        try {
                            check(preKeyUploader.repairSignedPreKey(activeUserId, publicKey, privateKeyBytes)) { "Could not upload encryption keys" }
                        } finally {
                            // Zeroes the decoded key whether or not the upload succeeds.
                            privateKeyBytes.fill(0)
                        }
                        preferences.setServerIdentityReady(true); true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w("IdentityRepair", "Identity verification unavailable: ${e.message}"); false
                    }
                }
        }
    }
}
