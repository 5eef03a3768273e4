/*
 * Builds pre-key bundles and uploads them through LetsTalkhApi: a signed pre-key plus one-time
 * pre-keys. New keys come from PreKeyGenerator, and stored keys and the highest key ID come from
 * PreKeyDao. Every public method runs under uploadMutex, so uploads never overlap and never read
 * the same maximum key ID at once. Initial and recovery uploads share uploadInitialKeys and differ
 * only in the replace_inventory flag. repairSignedPreKey re-signs the stored signed pre-key, and
 * checkAndReplenish tops up the server when its count of one-time pre-keys is low.
 */
package com.zenrovex.letstalkh.crypto.prekeys

import android.util.Log
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.db.PreKeyDao
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.OneTimePreKeyPayload
import com.zenrovex.letstalkh.data.network.PreKeyUploadRequest
import com.zenrovex.letstalkh.data.network.SignedPreKeyPayload
import com.zenrovex.letstalkh.di.DatabaseHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PreKeyUploader(
        private val api: LetsTalkhApi,
        private val preKeyGenerator: PreKeyGenerator,
        private val databaseHolder: DatabaseHolder,
        private val lazySodium: LazySodiumAndroid
) {
    /**
     * Mutex is not reentrant, so the public methods lock it and call private helpers that do not
     * lock it. A helper that called a public method would suspend forever.
     */
    private val uploadMutex = Mutex()
    /**
     * Fetched from databaseHolder on every access and never cached, so each use gets whatever DAO
     * the holder returns at that moment.
     */
    private val preKeyDao: PreKeyDao
        get() = databaseHolder.preKeyDao()

    companion object {
        private const val TAG = "PreKeyUploader"
        // If the server reports 20 or more one-time pre-keys and has a signed pre-key, replenish
        // uploads nothing.
        private const val MIN_REPLENISH_THRESHOLD = 20
    }

    /** Uploads the signed pre-key and a batch of one-time pre-keys without replacing the server inventory. */
    suspend fun uploadInitialBundle(
            userId: String,
            identityPublicKeyHex: String,
            ourIdentitySecretKeyEd25519: ByteArray
    ): Boolean =
            uploadMutex.withLock {
                uploadInitialKeys(
                        userId = userId,
                        identityPublicKeyHex = identityPublicKeyHex,
                        identitySecretKey = ourIdentitySecretKeyEd25519
                )
            }

    /** Uploads a bundle that replaces the server's existing inventory. */
    suspend fun uploadRecoveryBundle(
            userId: String,
            publicKey: String,
            secret: ByteArray
    ): Boolean = uploadMutex.withLock {
        // The only path that sends replace_inventory = true.
        uploadInitialKeys(userId, publicKey, secret, replaceInventory = true)
    }

    /**
     * Callers must already hold uploadMutex. The key IDs read here are not protected otherwise.
     */
    private suspend fun uploadInitialKeys(
            userId: String,
            identityPublicKeyHex: String,
            identitySecretKey: ByteArray,
            replaceInventory: Boolean = false
    ): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val existing = preKeyDao.getActiveSignedPreKey()
                    // Decodes two hex characters per byte, so "0aff" becomes 0x0a, 0xff. A non-hex
                    // character throws NumberFormatException, which the generic catch turns into
                    // false.
                    val identityPublicKey = identityPublicKeyHex.chunked(2)
                        .map { it.toInt(16).toByte() }
                        .toByteArray()
                    // The stored signed pre-key is reused only if it verifies against the current identity key.
                    val reusable = existing != null && lazySodium.cryptoSignVerifyDetached(
                        existing.signature,
                        existing.publicKey,
                        existing.publicKey.size,
                        identityPublicKey
                    )
                    // With no stored key the new signed pre-key gets ID 1. If the stored key fails
                    // verification, the new key gets the stored ID plus one. addExact throws
                    // ArithmeticException at Int.MAX_VALUE, and the catch turns that into false.
                    val spk = existing?.takeIf { reusable } ?: run {
                        val nextId = (existing?.keyId ?: 0).let {
                            Math.addExact(it, 1)
                        }
                        preKeyGenerator.generateSignedPreKey(nextId, identitySecretKey)
                    }

                    // One past the DAO's highest stored ID, so new one-time keys do not reuse
                    // existing IDs.
                    val nextId = nextOneTimeKeyId()
                    val opks = preKeyGenerator.generateOneTimePreKeys(nextId)

                    val spkPayload =
                            SignedPreKeyPayload(
                                    key_id = spk.keyId,
                                    public_key = lazySodium.toHexStr(spk.publicKey),
                                    signature = lazySodium.toHexStr(spk.signature)
                            )

                    val opkPayloads =
                            opks.map { opk ->
                                OneTimePreKeyPayload(
                                        key_id = opk.keyId,
                                        public_key = lazySodium.toHexStr(opk.publicKey)
                                )
                            }

                    val uploadRequest =
                            PreKeyUploadRequest(
                                    user_id = userId,
                                    identity_key = identityPublicKeyHex,
                                    signed_prekey = spkPayload,
                                    one_time_prekeys = opkPayloads,
                                    replace_inventory = replaceInventory
                            )

                    // Any exception from the network call is caught below and reported as false.
                    val response = api.uploadPreKeys(uploadRequest)
                    if (response.isSuccessful) {
                        Log.d(TAG, "Successfully uploaded initial pre-key bundle for user $userId")
                        true
                    } else {
                        Log.e(TAG, "Failed to upload pre-keys: HTTP ${response.code()}")
                        // Closes the unread error body so the underlying response resources are
                        // released.
                        response.errorBody()?.close()
                        false
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates instead of being
                    // swallowed as false by the generic catch.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Exception during pre-key upload", e)
                    false
                }
            }

    /**
     * Unlike the helpers, this method has no try/catch and no IO dispatcher. Signing and network
     * exceptions reach the caller, and withLock still releases the mutex.
     */
    suspend fun repairSignedPreKey(
        userId: String,
        identityPublicKeyHex: String,
        identitySecretKey: ByteArray
    ): Boolean = uploadMutex.withLock {
        // With no stored signed pre-key, this falls back to a full initial upload with
        // replaceInventory left false.
        val spk = preKeyDao.getActiveSignedPreKey()
            ?: return@withLock uploadInitialKeys(
                userId,
                identityPublicKeyHex,
                identitySecretKey,
            )
        // 64 bytes is the length of an Ed25519 detached signature.
        val signature = ByteArray(64)
        val signed = lazySodium.cryptoSignDetached(
            signature,
            spk.publicKey,
            spk.publicKey.size.toLong(),
            identitySecretKey,
        )
        if (!signed) throw IllegalStateException("Could not sign the existing pre-key")
        // Stored, so that later uploads send the new signature too.
        preKeyDao.insertSignedPreKey(spk.copy(signature = signature))
        // Positional arguments, in the order key_id, public_key, signature.
        val payload = SignedPreKeyPayload(
            spk.keyId,
            lazySodium.toHexStr(spk.publicKey),
            lazySodium.toHexStr(signature),
        )
        // Sends an empty one-time list, so only the signed pre-key is refreshed on the server.
        api.uploadPreKeys(
            PreKeyUploadRequest(userId, identityPublicKeyHex, payload, emptyList()),
        ).isSuccessful
    }

    private suspend fun nextOneTimeKeyId(): Int {
        val maxKeyId = preKeyDao.getMaxKeyId()
        // Leave room for a full batch of 100 new one-time pre-keys.
        check(maxKeyId <= Int.MAX_VALUE - 100) { "One-time pre-key IDs exhausted" }
        // For example, a stored maximum of 41 gives 42, so a batch of 100 would use IDs 42 through
        // 141. When the check fails it throws IllegalStateException, and both upload helpers catch
        // it as false.
        return maxKeyId + 1
    }

    /**
     * Locked entry point, so replenishment cannot interleave with an initial or repair upload.
     */
    suspend fun checkAndReplenish(userId: String, identitySecretKey: ByteArray): Boolean =
        uploadMutex.withLock { replenish(userId, identitySecretKey) }

    private suspend fun replenish(userId: String, identitySecretKey: ByteArray): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val countResponse = api.getPreKeyCount(userId)
                    val body = countResponse.body()
                    // A failed count request or an empty body ends the method with false and
                    // uploads nothing.
                    if (!countResponse.isSuccessful || body == null) return@withContext false
                    val remainingOpks = body.count

                    Log.d(TAG, "Remaining OPKs on server for $userId: $remainingOpks")

                    // Both conditions must hold to skip the upload. A count of 25 with no signed
                    // pre-key on the server still uploads.
                    if (remainingOpks >= MIN_REPLENISH_THRESHOLD && body.has_signed_prekey) {
                        return@withContext true
                    }

                    Log.i(
                            TAG,
                    "Server OPK inventory low (${remainingOpks} < $MIN_REPLENISH_THRESHOLD). Replenishing..."
                    )

                    val nextId = nextOneTimeKeyId()
                    // Exactly 100 keys, matching the headroom that nextOneTimeKeyId reserves.
                    val newOpks = preKeyGenerator.generateOneTimePreKeys(nextId, 100)

                    // Reuses the stored signed pre-key as is, without checking its signature.
                    val spk = preKeyDao.getActiveSignedPreKey()
                            ?: preKeyGenerator.generateSignedPreKey(1, identitySecretKey)

                    val spkPayload =
                            SignedPreKeyPayload(
                                    key_id = spk.keyId,
                                    public_key = lazySodium.toHexStr(spk.publicKey),
                                    signature = lazySodium.toHexStr(spk.signature)
                            )

                    val opkPayloads =
                            newOpks.map { opk ->
                                OneTimePreKeyPayload(
                                        key_id = opk.keyId,
                                        public_key = lazySodium.toHexStr(opk.publicKey)
                                )
                            }

                    val uploadRequest =
                            PreKeyUploadRequest(
                                    user_id = userId,
                                    identity_key = "",
                                    signed_prekey = spkPayload,
                                    one_time_prekeys = opkPayloads
                            )

                    val uploadResponse = api.uploadPreKeys(uploadRequest)
                    if (uploadResponse.isSuccessful) {
                        // The message states 100 from the batch size requested here, not from
                        // anything the server returned.
                        Log.i(TAG, "Replenished 100 new OPKs to server.")
                    }
                    // The method reports success only when the upload returns a successful HTTP
                    // status.
                    uploadResponse.isSuccessful
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking or replenishing pre-keys", e)
                    false
                }
            }
}
