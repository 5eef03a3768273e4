package com.zenrovex.letstalkh.crypto.ratchet

/**
 * The three keys MessageKeys.derive expands from one message key: a 32-byte encryption key, a
 * 32-byte authentication key and a 24-byte nonce.
 */
class DerivedMessageKeys(
    val encryptionKey: ByteArray,
    val authenticationKey: ByteArray,
    val nonce: ByteArray
) {
    fun destroy() {
        encryptionKey.fill(0)
        authenticationKey.fill(0)
        nonce.fill(0)
    }
}
