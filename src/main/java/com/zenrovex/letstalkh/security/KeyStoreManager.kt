/*
 * Wraps one 256-bit AES key kept in the Android Keystore under a fixed alias and uses it for
 * AES-GCM encryption and decryption of byte arrays. generateMasterKeyIfNeeded must run before
 * encryptData or decryptData, because both fetch the key by alias and fail when it is absent.
 * encryptData returns the IV the cipher chose along with the ciphertext, and the caller must keep
 * both and pass them back to decryptData unchanged.
 */
package com.zenrovex.letstalkh.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

class KeyStoreManager {

    companion object {

        private const val MASTER_KEY_ALIAS = "LetsTalkhMasterKey"

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }

    /**
     * Loaded once per instance with a null parameter, since the Android Keystore takes no stream
     * or password.
     */
    private val keyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            load(null)
        }

    /**
     * Generate the hardware-backed master key once
     */
    fun generateMasterKeyIfNeeded() {

        // An existing key is kept, so repeat calls never replace it and data encrypted earlier
        // stays decryptable.
        if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {

            val keyGenerator =
                KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
                )

            val spec =
                KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(
                        KeyProperties.BLOCK_MODE_GCM
                    )
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    )
                    .setKeySize(256)
                    .build()

            keyGenerator.init(spec)

            keyGenerator.generateKey()

            println("Hardware master key generated successfully.")

        } else {
            println("Hardware master key already exists.")
        }
    }

    /**
     * The cast throws if nothing is stored under the alias, as happens when generation has not
     * run.
     */
    private fun getMasterKey(): javax.crypto.SecretKey {

        return keyStore.getKey(
            MASTER_KEY_ALIAS,
            null
        ) as javax.crypto.SecretKey
    }

    /**
     * Encrypt bytes using hardware-backed master key
     *
     * Returns:
     * pair of iv and ciphertext
     */
    fun encryptData(
        data: ByteArray
    ): Pair<ByteArray, ByteArray> {

        val cipher =
            Cipher.getInstance(
                "AES/GCM/NoPadding"
            )

        // No IV is supplied, so the cipher generates a fresh one on each init; reading cipher.iv
        // afterwards captures it for the caller.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            getMasterKey()
        )

        val iv =
            cipher.iv

        // GCM appends its authentication tag to the output, so the ciphertext is longer than data
        // by the tag length.
        val encrypted =
            cipher.doFinal(data)

        return Pair(
            iv,
            encrypted
        )
    }

    /**
     * Decrypt bytes using hardware-backed master key
     */
    fun decryptData(
        iv: ByteArray,
        cipherText: ByteArray
    ): ByteArray {

        val cipher =
            Cipher.getInstance(
                "AES/GCM/NoPadding"
            )

        // The 128-bit tag length must match the one used at encryption, and the iv must be the
        // exact one returned with this ciphertext.
        val spec =
            GCMParameterSpec(
                128,
                iv
            )

        cipher.init(
            Cipher.DECRYPT_MODE,
            getMasterKey(),
            spec
        )

        // Throws instead of returning data when the ciphertext, tag or iv do not match, so altered
        // input is rejected rather than decrypted.
        return cipher.doFinal(
            cipherText
        )
    }
}
