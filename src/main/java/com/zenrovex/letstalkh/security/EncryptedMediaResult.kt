/*
 * Bundles encrypted bytes with key, IV and sha256 hex strings and an optional file.
 */
package com.zenrovex.letstalkh.security

import java.io.File

data class EncryptedMediaResult(
    val encryptedBytes: ByteArray,
    val keyHex: String,
    val ivHex: String,
    val sha256Hex: String,
    val encryptedFile: File? = null
) {

    /**
     * Compares array contents rather than references and ignores encryptedFile, so results
     * differing only in file are equal.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (other !is EncryptedMediaResult) return false

        return encryptedBytes.contentEquals(other.encryptedBytes) &&
                keyHex == other.keyHex &&
                ivHex == other.ivHex &&
                sha256Hex == other.sha256Hex
    }

    /**
     * Uses the same fields as equals, so equal results always hash equally.
     */
    override fun hashCode(): Int {

        var result = encryptedBytes.contentHashCode()

        result = 31 * result + keyHex.hashCode()
        result = 31 * result + ivHex.hashCode()
        result = 31 * result + sha256Hex.hashCode()

        return result
    }
}
