/*
 * Stores a private key as one byte array: encrypt puts the KeyStoreManager nonce in front of its
 * ciphertext, and decrypt splits that array back into the two parts before asking KeyStoreManager
 * to decrypt it.
 */
package com.zenrovex.letstalkh.crypto.prekeys

import com.zenrovex.letstalkh.security.KeyStoreManager

object PrivateKeyVault {
    fun encrypt(keyStoreManager: KeyStoreManager, rawPrivateKey: ByteArray): ByteArray {
        val (nonce, ciphertext) = keyStoreManager.encryptData(rawPrivateKey)
        val packed = ByteArray(nonce.size + ciphertext.size)
        System.arraycopy(nonce, 0, packed, 0, nonce.size)
        System.arraycopy(ciphertext, 0, packed, nonce.size, ciphertext.size)
        return packed
    }

    /**
     * An input shorter than 12 bytes makes copyOfRange throw before any decryption is tried.
     */
    fun decrypt(keyStoreManager: KeyStoreManager, encryptedPrivateKey: ByteArray): ByteArray {
        // Los primeros 12 bytes son el nonce, el resto el ciphertext
        val nonce = encryptedPrivateKey.copyOfRange(0, 12)
        val ciphertext = encryptedPrivateKey.copyOfRange(12, encryptedPrivateKey.size)
        return keyStoreManager.decryptData(nonce, ciphertext)
    }
}
