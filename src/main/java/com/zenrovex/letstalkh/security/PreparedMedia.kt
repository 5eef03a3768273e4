/*
 * Holds encrypted media bytes with the hex key, IV and SHA-256 needed to decrypt and check them,
 * plus type and size metadata.
 */
package com.zenrovex.letstalkh.security

import java.io.File

data class PreparedMedia(
    val encryptedBytes: ByteArray,
    val keyHex: String,
    val ivHex: String,
    val sha256Hex: String,
    val mimeType: String,
    val originalSizeBytes: Long,
    val encryptedFile: File? = null,
    val encryptionVersion: Int = 1
) {
    /**
     * Equality and hashCode use only the byte content, key, IV and hash, so mime type, size, file
     * and version are ignored when comparing.
     */
    override fun equals(other: Any?): Boolean = other is PreparedMedia &&
        encryptedBytes.contentEquals(other.encryptedBytes) &&
        keyHex == other.keyHex && ivHex == other.ivHex && sha256Hex == other.sha256Hex

    override fun hashCode(): Int {
        var r = encryptedBytes.contentHashCode()
        r = 31 * r + keyHex.hashCode(); r = 31 * r + ivHex.hashCode(); r = 31 * r + sha256Hex.hashCode()
        return r
    }
}
