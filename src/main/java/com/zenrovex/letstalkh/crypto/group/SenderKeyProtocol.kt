package com.zenrovex.letstalkh.crypto.group

import com.goterl.lazysodium.LazySodiumAndroid
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric ratchet for group sender keys.
 * 
 * Key derivation:
 *   ChainKey[n+1] = HKDF-SHA256(ChainKey[n], INFO_CHAIN)
 *   MessageKey[n] = HKDF-SHA256(ChainKey[n], INFO_MESSAGE)
 *   
 * Cipher: AES-256-GCM with 96-bit IV
 * Signing: Ed25519 (64-byte signature)
 */
class SenderKeyProtocol(private val lazySodium: LazySodiumAndroid) {

    companion object {
        private const val TAG = "SenderKeyProtocol"
        private const val HMAC_ALGO = "HmacSHA256"
        /**
         * Distinct labels keep the message key and the next chain key independent even though both
         * come from the same chain key. Changing either string breaks decryption with peers that
         * use the current value.
         */
        private val INFO_MESSAGE = "ZENROVEX-SENDERKEY-MSG-v1".toByteArray()
        private val INFO_CHAIN = "ZENROVEX-SENDERKEY-CHAIN-v1".toByteArray()
        private val ZERO_SALT = ByteArray(32)
        private const val GCM_IV_SIZE_BYTES = 12
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val AES_GCM_ALGORITHM = "AES/GCM/NoPadding"
        const val MAX_SKIP = 1000
    }

    private val random = SecureRandom()

    // ================================================================
    // HKDF-SHA256
    // ================================================================

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(salt, HMAC_ALGO))
        // Extract step: PRK = HMAC-SHA256(salt, ikm). A 32-byte all-zero salt is the HKDF default
        // for SHA-256 when no salt is given.
        val prk = mac.doFinal(ikm)

        mac.init(SecretKeySpec(prk, HMAC_ALGO))
        mac.update(info)
        // Expand step with a single block, T(1) = HMAC(PRK, info || 0x01), which gives 32 bytes of
        // output.
        mac.update(byteArrayOf(0x01))
        val okm = mac.doFinal()

        val result = ByteArray(length)
        // Every caller asks for 32 bytes, which is exactly one HMAC-SHA256 block.
        okm.copyInto(result, 0, 0, length.coerceAtMost(okm.size))
        return result
    }

    // ================================================================
    // Encrypt
    // ================================================================

    /**
     * Encrypts a plaintext message using the current chain key and returns the
     * signed envelope together with the next chain key.
     */
    fun encrypt(
        plaintext: ByteArray,
        currentChainKey: ByteArray,
        currentIndex: Int,
        signingPrivateKey: ByteArray
    ): Pair<SenderKeyEnvelope, ByteArray> {

        // Derive this message's encryption key
        val messageKey = hkdf(currentChainKey, ZERO_SALT, INFO_MESSAGE, 32)

        // Advance the chain to the next state
        val nextChainKey = hkdf(currentChainKey, ZERO_SALT, INFO_CHAIN, 32)

        // 1. Encrypt with AES-256-GCM
        val iv = ByteArray(GCM_IV_SIZE_BYTES).also { random.nextBytes(it) }
        // Each call draws a fresh random 12-byte IV. GCM output is the ciphertext followed by the
        // 16-byte tag, so a 5-byte plaintext gives 21 bytes here and a 33-byte payload.
        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        val secretKeySpec = SecretKeySpec(messageKey, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmSpec)
        val encryptedData = cipher.doFinal(plaintext)

        // Combined payload: IV + encryptedData
        val combinedLength = iv.size + encryptedData.size
        val payload = ByteArray(combinedLength)
        System.arraycopy(iv, 0, payload, 0, iv.size)
        System.arraycopy(encryptedData, 0, payload, iv.size, encryptedData.size)

        // 2. Sign with Ed25519
        val signature = ByteArray(64)
        // The signature covers the IV as well as the ciphertext and tag, so changing any byte of
        // the payload fails verification.
        val success = lazySodium.cryptoSignDetached(signature, payload, combinedLength.toLong(), signingPrivateKey)
        if (!success) {
            throw IllegalStateException("Failed to sign group message")
        }

        // chainKeyIndex is the index of the chain key used for this message, not the index of
        // nextChainKey.
        val envelope = SenderKeyEnvelope(
            ciphertext = payload,
            chainIndex = currentIndex,
            signature = signature
        )

        // Zeroize sensitive local message key
        Arrays.fill(messageKey, 0.toByte())

        // nextChainKey is meant to replace currentChainKey. Encrypting again with currentChainKey
        // would derive the same message key.
        return Pair(envelope, nextChainKey)
    }

    // ================================================================
    // Decrypt
    // ================================================================

    /**
     * Verifies the signature and decrypts the payload with the given message key.
     */
    fun decrypt(
        envelope: SenderKeyEnvelope,
        messageKey: ByteArray,
        signingPublicKey: ByteArray
    ): ByteArray {
        // 1. Verify Signature
        val sigValid = lazySodium.cryptoSignVerifyDetached(
            envelope.signature,
            envelope.ciphertext,
            envelope.ciphertext.size,
            signingPublicKey
        )
        // The signature is checked before the IV is split off or AES runs, so a payload that does
        // not verify is never decrypted.
        if (!sigValid) {
            throw SecurityException("Invalid group message signature! Tampering detected.")
        }

        // 2. Decrypt with AES-GCM
        val ivSize = GCM_IV_SIZE_BYTES
        // This only guarantees that an IV can be sliced off. A body shorter than the 16-byte tag
        // still fails in doFinal.
        if (envelope.ciphertext.size < ivSize) {
            throw SecurityException("Ciphertext too short to contain IV")
        }
        val iv = envelope.ciphertext.copyOfRange(0, ivSize)
        val actualCiphertext = envelope.ciphertext.copyOfRange(ivSize, envelope.ciphertext.size)

        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        val secretKeySpec = SecretKeySpec(messageKey, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmSpec)

        // Throws AEADBadTagException if the tag does not match, for example when messageKey
        // belongs to a different chain index.
        return cipher.doFinal(actualCiphertext)
    }

    // ================================================================
    // Advance Ratchet
    // ================================================================

    /**
     * Advances the chain key by 1 step: ChainKey[n+1] = HKDF(ChainKey[n], INFO_CHAIN).
     */
    fun deriveNextChainKey(currentChainKey: ByteArray): ByteArray {
        // Uses the same label as encrypt. Reaching index n from a stored key at index k takes n -
        // k calls.
        return hkdf(currentChainKey, ZERO_SALT, INFO_CHAIN, 32)
    }

    /**
     * Derives the message key for current chain index: MessageKey[n] = HKDF(ChainKey[n], INFO_MESSAGE).
     */
    fun deriveMessageKey(currentChainKey: ByteArray): ByteArray {
        // For the key at index n this yields the same message key that encrypt derived when
        // sending message n.
        return hkdf(currentChainKey, ZERO_SALT, INFO_MESSAGE, 32)
    }
}
