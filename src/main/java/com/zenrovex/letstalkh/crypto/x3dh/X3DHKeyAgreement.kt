package com.zenrovex.letstalkh.crypto.x3dh

import android.util.Log
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Extended Triple Diffie-Hellman (X3DH) secure session initiation handshake implementation.
 */
class X3DHKeyAgreement(private val lazySodium: LazySodiumAndroid) {

    companion object {
        private const val TAG = "X3DHKeyAgreement"
        private const val HMAC_ALGO = "HmacSHA256"
        
        // Context identifier bound into the key derivation
        private val INFO = "letstalkh_x3dh_root_key_v1".toByteArray(Charsets.UTF_8)
        
        // Zero-filled salt (32 zero bytes) for HKDF extract
        private val ZERO_SALT = ByteArray(32)
    }

    // --- CONVERSIONS OF ED25519 TO X25519 ---

    /**
     * Converts an Ed25519 public key to an X25519 public key using Curve25519 map.
     */
    fun ed25519PkToX25519(ed25519PublicKey: ByteArray): ByteArray {
        if (ed25519PublicKey.size != 32) {
            throw IllegalArgumentException("Ed25519 public key must be 32 bytes")
        }
        val x25519PublicKey = ByteArray(32)
        val success = lazySodium.convertPublicKeyEd25519ToCurve25519(x25519PublicKey, ed25519PublicKey)
        if (!success) {
            throw IllegalStateException("Failed to convert Ed25519 public key to X25519")
        }
        return x25519PublicKey
    }

    /**
     * Converts an Ed25519 secret key to an X25519 private key.
     */
    fun ed25519SkToX25519(ed25519SecretKey: ByteArray): ByteArray {
        val x25519SecretKey = ByteArray(32)
        val success = lazySodium.convertSecretKeyEd25519ToCurve25519(x25519SecretKey, ed25519SecretKey)
        if (!success) {
            throw IllegalStateException("Failed to convert Ed25519 secret key to X25519")
        }
        return x25519SecretKey
    }

    // --- HANDSHAKE OPERATIONS ---

    /**
     * Helper performing a single X25519 Diffie-Hellman scalar multiplication (private * public -> shared secret).
     */
    private fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        // Both keys must be exactly 32 bytes. Any other size throws before libsodium is called.
        if (privateKey.size != 32) throw IllegalArgumentException("X25519 private key must be 32 bytes")
        if (publicKey.size != 32) throw IllegalArgumentException("X25519 public key must be 32 bytes")
        
        val sharedSecret = ByteArray(32)
        val success = lazySodium.cryptoScalarMult(sharedSecret, privateKey, publicKey)
        if (!success) {
            throw IllegalStateException("X25519 Diffie-Hellman scalar mult failed")
        }
        return sharedSecret
    }

    /**
     * Initiator performs the X3DH handshake against the Responder's bundle.
     *
     * @param ourIdentityKeyX25519 Initiator's X25519 identity key pair
     * @param peerIdentityKeyX25519 Responder's X25519 identity key (32 bytes)
     * @param peerSignedPreKeyX25519 Responder's X25519 signed prekey (32 bytes)
     * @param peerOneTimePreKeyX25519 Responder's optional X25519 one-time prekey (32 bytes)
     * @param peerOneTimePreKeyId ID of the one-time prekey
     */
    fun initiate(
        ourIdentityKeyX25519: DhKeyPair,
        peerIdentityKeyX25519: ByteArray,
        peerSignedPreKeyX25519: ByteArray,
        peerOneTimePreKeyX25519: ByteArray?,
        peerOneTimePreKeyId: Int?
    ): X3DHInitiatorResult {
        // 1. Generate a fresh ephemeral key pair
        val ephKeyPairSodium = lazySodium.cryptoBoxKeypair()
        val ourEphemeralKey = DhKeyPair.fromSodiumKeyPair(ephKeyPairSodium)

        // These start as null so the finally block can wipe whatever was produced before a failing
        // dh() threw.
        var dh1: ByteArray? = null
        var dh2: ByteArray? = null
        var dh3: ByteArray? = null
        var dh4: ByteArray? = null
        var ikm: ByteArray? = null

        try {
            // 2. Perform Triple Diffie-Hellman key agreements
            dh1 = dh(ourIdentityKeyX25519.privateKey, peerSignedPreKeyX25519)
            dh2 = dh(ourEphemeralKey.privateKey, peerIdentityKeyX25519)
            dh3 = dh(ourEphemeralKey.privateKey, peerSignedPreKeyX25519)
            
            // With a one-time prekey the input is four 32-byte DH outputs (128 bytes), otherwise
            // three (96 bytes). The responder must use the same key set, or the lengths and root
            // keys will differ.
            val ikmLength = if (peerOneTimePreKeyX25519 != null) 128 else 96
            ikm = ByteArray(ikmLength)
            // The layout dh1|dh2|dh3[|dh4] must match the responder's byte for byte. Each DH pair
            // there is the mirror of the one here, so both sides produce the same input key
            // material.
            System.arraycopy(dh1, 0, ikm, 0, 32)
            System.arraycopy(dh2, 0, ikm, 32, 32)
            System.arraycopy(dh3, 0, ikm, 64, 32)
            
            if (peerOneTimePreKeyX25519 != null) {
                dh4 = dh(ourEphemeralKey.privateKey, peerOneTimePreKeyX25519)
                System.arraycopy(dh4, 0, ikm, 96, 32)
            }

            // 3. Derive 32-byte root key via HKDF-SHA256 extract+expand
            val rootKey = hkdf(ikm, ZERO_SALT, INFO, 32)

            Log.d(TAG, "X3DH Initiator handshake successful. Root key derived.")

            // The finally block destroys ourEphemeralKey before the caller sees this result, so
            // the result carries its own copy of the public key.
            return X3DHInitiatorResult(
                rootKey = rootKey,
                ephemeralPublicKey = ourEphemeralKey.publicKey.clone(),
                usedOneTimePreKeyId = peerOneTimePreKeyId
            )
        } finally {
            // Wipe intermediate secrets and the ephemeral key pair
            dh1?.fill(0)
            dh2?.fill(0)
            dh3?.fill(0)
            dh4?.fill(0)
            ikm?.fill(0)
            // Only the ephemeral pair is created here. The identity key pair belongs to the caller
            // and is left intact.
            ourEphemeralKey.destroy()
        }
    }

    /**
     * Responder side of the X3DH handshake; derives the same root key as the initiator.
     */
    fun respond(
        ourIdentityKeyX25519: DhKeyPair,
        ourSignedPreKeyX25519: DhKeyPair,
        ourOneTimePreKeyX25519: DhKeyPair?,
        peerIdentityKeyX25519: ByteArray,
        peerEphemeralKeyX25519: ByteArray
    ): ByteArray {
        // respond() wipes only the intermediate values. The caller's key pairs are not touched.
        var dh1: ByteArray? = null
        var dh2: ByteArray? = null
        var dh3: ByteArray? = null
        var dh4: ByteArray? = null
        var ikm: ByteArray? = null

        try {
            // 1. Run mirror X25519 Diffie-Hellman handshakes
            dh1 = dh(ourSignedPreKeyX25519.privateKey, peerIdentityKeyX25519)
            dh2 = dh(ourIdentityKeyX25519.privateKey, peerEphemeralKeyX25519)
            dh3 = dh(ourSignedPreKeyX25519.privateKey, peerEphemeralKeyX25519)
            
            val ikmLength = if (ourOneTimePreKeyX25519 != null) 128 else 96
            ikm = ByteArray(ikmLength)
            System.arraycopy(dh1, 0, ikm, 0, 32)
            System.arraycopy(dh2, 0, ikm, 32, 32)
            System.arraycopy(dh3, 0, ikm, 64, 32)
            
            // This must match whether the initiator used our one-time prekey, which is the key
            // identified by the id it sends back.
            if (ourOneTimePreKeyX25519 != null) {
                dh4 = dh(ourOneTimePreKeyX25519.privateKey, peerEphemeralKeyX25519)
                System.arraycopy(dh4, 0, ikm, 96, 32)
            }

            // 2. Derive identical 32-byte root key
            val rootKey = hkdf(ikm, ZERO_SALT, INFO, 32)

            Log.d(TAG, "X3DH Responder handshake successful. Identical root key derived.")
            return rootKey
        } finally {
            // Zeroize intermediate secrets
            dh1?.fill(0)
            dh2?.fill(0)
            dh3?.fill(0)
            dh4?.fill(0)
            ikm?.fill(0)
        }
    }

    /**
     * Manual HKDF-SHA256 implementation (Extract and Expand phases)
     */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // --- 1. EXTRACT PHASE ---
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(salt, HMAC_ALGO))
        val prk = mac.doFinal(ikm)

        try {
            // --- 2. EXPAND PHASE ---
            mac.init(SecretKeySpec(prk, HMAC_ALGO))
            val okm = ByteArray(length)
            // The first block is keyed on info and the counter alone, because there is no previous
            // block yet.
            var previousBlock = ByteArray(0)
            var offset = 0
            var counter = 1
            
            while (offset < length) {
                mac.reset()
                if (previousBlock.isNotEmpty()) {
                    mac.update(previousBlock)
                }
                mac.update(info)
                // The counter is a single byte starting at 1. For length 32 the loop runs once
                // with counter 1, since one HMAC-SHA256 block is 32 bytes.
                mac.update(counter.toByte())
                previousBlock = mac.doFinal()
                
                // The last block is truncated to fit. For example, length 40 copies 32 bytes and
                // then 8.
                val bytesToCopy = Math.min(previousBlock.size, length - offset)
                System.arraycopy(previousBlock, 0, okm, offset, bytesToCopy)
                offset += bytesToCopy
                counter++
            }
            
            // Only the last block is wiped here. Earlier blocks were replaced by reassignment.
            previousBlock.fill(0)
            return okm
        } finally {
            // Wipe the PRK from memory
            prk.fill(0)
        }
    }
}
