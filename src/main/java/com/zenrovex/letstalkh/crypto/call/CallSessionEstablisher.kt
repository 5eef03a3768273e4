package com.zenrovex.letstalkh.crypto.call

import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Derives an independent Double Ratchet chain (CallSession) from the shared chat root key,
 * the call ID and an ephemeral X25519 exchange, using HKDF.
 */
class CallSessionEstablisher(
    private val lazySodium: LazySodiumAndroid,
    private val doubleRatchet: DoubleRatchet
) {

    /**
     * The two info labels separate the two HKDF stages, so identical input never gives the same
     * key at both stages.
     */
    companion object {
        private val CALL_SESSION_INFO = "ZENROVEX-CALL-SESSION-v1".toByteArray(Charsets.UTF_8)
        private val CALL_ROOT_INFO = "ZENROVEX-CALL-ROOT-v1".toByteArray(Charsets.UTF_8)
        private const val HMAC_ALGO = "HmacSHA256"
        private val ZERO_SALT = ByteArray(32) { 0 }
    }

    data class CallerEstablishmentResult(
        val session: CallSession,
        val ephemeralPublicKeyHex: String
    )

    /**
     * Caller establishes their session immediately.
     * Generates ephemeral X25519 keypair, computes ephemeral-static DH, and inits initiator ratchet.
     */
    fun establishCallerSession(
        callId: String,
        chatRootKey: ByteArray,
        calleeRatchetPublicKeyHex: String // 64-char hex string of callee's last ratchet key
    ): CallerEstablishmentResult {
        // 1. Parse calleeRatchetPublicKey (Hex to ByteArray)
        val calleeRatchetPublicKey = lazySodium.toBinary(calleeRatchetPublicKeyHex)

        // 2. Generate ephemeral X25519 keypair
        val ephemeralKeyPair = lazySodium.cryptoBoxKeypair()
        val selectedDhKeyPair = DhKeyPair.fromSodiumKeyPair(ephemeralKeyPair)

        // 3. Derive callSessionKey from the chat root key and call ID, then the ephemeral shared secret
        val callIdBytes = callId.toByteArray(Charsets.UTF_8)
        /**
         * The call ID is the salt and the chat root key is the input, so each call ID gives a
         * distinct key from the same chat root key. Both sides must encode the call ID identically
         * as UTF-8.
         */
        val callSessionKey = hkdfExtractAndExpand(callIdBytes, chatRootKey, CALL_SESSION_INFO, 32)
        val ephemeralSharedSecret = ByteArray(32)
        /**
         * Caller ephemeral private times callee ratchet public equals callee ratchet private times
         * caller ephemeral public, which is the X25519 agreement the callee computes.
         */
        lazySodium.cryptoScalarMult(ephemeralSharedSecret, selectedDhKeyPair.privateKey, calleeRatchetPublicKey)

        // 4. Construct finalRootKey input bytes concatenation
        val ikm = ByteArray(callSessionKey.size + ephemeralSharedSecret.size)
        /**
         * ikm is callSessionKey followed by the shared secret, 32 + 32 = 64 bytes. The callee must
         * concatenate in the same order.
         */
        System.arraycopy(callSessionKey, 0, ikm, 0, callSessionKey.size)
        System.arraycopy(ephemeralSharedSecret, 0, ikm, callSessionKey.size, ephemeralSharedSecret.size)

        // 5. Final HKDF keys derivation
        val finalRootKey = hkdfExtractAndExpand(ZERO_SALT, ikm, CALL_ROOT_INFO, 32)

        // 6. Initialize Call Sending Chain with calleeRatchetPublicKey
        val newState = doubleRatchet.initInitiator(finalRootKey, calleeRatchetPublicKey)

        // Erase temporary derived materials from RAM (best-effort on JVM / allocator level)
        callSessionKey.fill(0)
        ephemeralSharedSecret.fill(0)
        ikm.fill(0)
        finalRootKey.fill(0)

        // 7. Initialize call session ratchet state wrapper
        val session = CallSession(
            callId = callId,
            ratchet = doubleRatchet,
            state = newState
        )

        /**
         * Only the ephemeral public key is returned. The callee needs it for
         * establishCalleeSession.
         */
        return CallerEstablishmentResult(
            session = session,
            ephemeralPublicKeyHex = lazySodium.toHexStr(selectedDhKeyPair.publicKey)
        )
    }

    /**
     * Callee establishes their session from the caller's ephemeral public key.
     * Derives identical shared secrets using the caller's ephemeral public key.
     */
    fun establishCalleeSession(
        callId: String,
        chatRootKey: ByteArray,
        callerEphemeralPublicKeyHex: String, // 64-char hex string
        ourCurrentRatchetKeyPair: DhKeyPair
    ): CallSession {
        // 1. Parse callerEphemeralPublicKey (Hex to ByteArray)
        val callerEphemeralPublicKey = lazySodium.toBinary(callerEphemeralPublicKeyHex)

        // 2. Calculate identical shared secrets
        val callIdBytes = callId.toByteArray(Charsets.UTF_8)
        val callSessionKey = hkdfExtractAndExpand(callIdBytes, chatRootKey, CALL_SESSION_INFO, 32)
        val ephemeralSharedSecret = ByteArray(32)
        // The private key must belong to the ratchet public key the caller used, or the secrets
        // differ.
        lazySodium.cryptoScalarMult(ephemeralSharedSecret, ourCurrentRatchetKeyPair.privateKey, callerEphemeralPublicKey)

        // 3. Construct finalRootKey input bytes concatenation
        val ikm = ByteArray(callSessionKey.size + ephemeralSharedSecret.size)
        System.arraycopy(callSessionKey, 0, ikm, 0, callSessionKey.size)
        System.arraycopy(ephemeralSharedSecret, 0, ikm, callSessionKey.size, ephemeralSharedSecret.size)

        // 4. Final HKDF keys derivation
        val finalRootKey = hkdfExtractAndExpand(ZERO_SALT, ikm, CALL_ROOT_INFO, 32)

        // 5. Initialize Call Receiving Chain (Responder)
        val newState = doubleRatchet.initResponder(finalRootKey, ourCurrentRatchetKeyPair)

        // Erase temporary derived materials from RAM (best-effort on JVM / allocator level)
        callSessionKey.fill(0)
        ephemeralSharedSecret.fill(0)
        ikm.fill(0)
        finalRootKey.fill(0)

        // 6. Initialize call session ratchet state wrapper
        return CallSession(
            callId = callId,
            ratchet = doubleRatchet,
            state = newState
        )
    }

    /**
     * HKDF-SHA256 extraction & expansion to a single block (length <= 32 bytes).
     */
    private fun hkdfExtractAndExpand(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Creating a fresh Mac on each call means no Mac state is shared between calls.
        val mac = Mac.getInstance(HMAC_ALGO)

        // Step 1: Extract
        mac.init(SecretKeySpec(salt, HMAC_ALGO))
        // Extract step: PRK = HMAC-SHA256(salt, ikm), which is 32 bytes.
        val prk = mac.doFinal(ikm)

        // Step 2: Expand (single block expansion)
        mac.init(SecretKeySpec(prk, HMAC_ALGO))
        mac.update(info)
        // Expand step: T(1) = HMAC(PRK, info || 0x01). Only this first block is computed.
        mac.update(byteArrayOf(0x01))
        val expandedBlock = mac.doFinal()

        // Every caller asks for 32 bytes, which is exactly one block. A smaller length truncates
        // the block.
        val result = ByteArray(length)
        System.arraycopy(expandedBlock, 0, result, 0, length.coerceAtMost(expandedBlock.size))
        return result
    }
}
