package com.zenrovex.letstalkh.crypto.ratchet

import com.goterl.lazysodium.utils.KeyPair

/**
 * An X25519 key pair (32-byte keys). It is stored inside RatchetState through Gson, so it holds
 * plain arrays only; equality compares the key bytes.
 */
class DhKeyPair(val publicKey: ByteArray, val privateKey: ByteArray) {
    /** Zeroes the private key; call only after its last use. */
    fun destroy() {
        privateKey.fill(0)
    }

    override fun equals(other: Any?): Boolean =
        other is DhKeyPair && publicKey.contentEquals(other.publicKey) && privateKey.contentEquals(other.privateKey)

    override fun hashCode(): Int = 31 * publicKey.contentHashCode() + privateKey.contentHashCode()

    companion object {
        fun fromSodiumKeyPair(keyPair: KeyPair): DhKeyPair =
            DhKeyPair(keyPair.publicKey.asBytes, keyPair.secretKey.asBytes)
    }
}
