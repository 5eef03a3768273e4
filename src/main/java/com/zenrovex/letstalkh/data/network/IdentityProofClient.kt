/*
 * Proves to the server that this device holds the private key behind its public key. authenticate
 * checks the key formats, fetches a challenge for the PIN and signs it with libsodium's detached
 * Ed25519 signing. It posts the hex signature back and accepts the proof only if the proof echoes
 * the PIN and key.
 */
package com.zenrovex.letstalkh.data.network

import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.data.ContactQr
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class IdentityProofClient @Inject constructor(
    private val api: LetsTalkhApi,
    private val sodium: LazySodiumAndroid
) {
    suspend fun authenticate(pin: String, publicKey: String, privateKey: String): IdentityProofResponse {
        // Public keys must be 64 hex characters (32 bytes) and private keys 128 (64 bytes), the
        // sizes libsodium's signing keys use.
        require(ContactQr.validPin(pin) && publicKey.matches(Regex("[0-9a-fA-F]{64}")) &&
            privateKey.matches(Regex("[0-9a-fA-F]{128}"))) { "Identity keys are unavailable" }
        val challenge = api.requestIdentityChallenge(mapOf("pin" to pin))
        // A 404 gets its own exception, separate from the generic failure below.
        if (challenge.code() == 404) throw RecoveryAccountUnavailable()
        check(challenge.isSuccessful) { "Account verification is unavailable (${challenge.code()}). " +
            "Update the backend or reconnect and try again." }
        val issued = checkNotNull(challenge.body())
        // The code signs only a challenge that names this key and PIN, and it caps the message at
        // 512 characters.
        require(issued.public_key_hex.equals(publicKey, true) &&
            issued.message.startsWith("letstalkh-auth-v1:$pin:${issued.challenge_id}:") &&
            issued.message.length <= 512) { "The server account no longer matches this identity" }
        // Each hex pair becomes one byte, so "ff" becomes -1.
        val key = privateKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val message = issued.message.toByteArray(Charsets.UTF_8)
        val signature = ByteArray(64)
        // Sign the server challenge with the private key, then wipe the key bytes.
        try {
            if (!sodium.cryptoSignDetached(signature, message, message.size.toLong(), key)) {
                throw IllegalStateException("Could not verify this device identity")
            }
        } finally { key.fill(0) }
        val response = api.verifyIdentityProof(mapOf("challenge_id" to issued.challenge_id,
            "signature_hex" to signature.joinToString("") { "%02x".format(it) }))
        check(response.isSuccessful) { "Identity verification failed (${response.code()}). Try again." }
        val proof = checkNotNull(response.body())
        require(proof.pin == pin && proof.public_key_hex.equals(publicKey, true) &&
            runCatching { UUID.fromString(proof.user_id) }.isSuccess &&
            proof.token.isNotBlank()) { "Invalid account verification response" }
        return proof
    }
}
