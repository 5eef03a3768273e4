package com.zenrovex.letstalkh.data.repository

const val MEDIA_PREFIX = "letstalkh-media-v1:"

fun String.decodeHex(): ByteArray {
    // Odd length fails this `check`; a non-hex pair fails in `toInt(16)`.
    check(length % 2 == 0) { "Hex string must have an even length" }
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

/**
 * Longer keys keep their first 32 bytes. Shorter ones repeat cyclically; for example, a 20-byte
 * key fills bytes 20..31 with its bytes 0..11.
 */
fun ensure32Bytes(keyBytes: ByteArray): ByteArray {
    if (keyBytes.size == 32) return keyBytes
    val result = ByteArray(32)
    val min = minOf(keyBytes.size, 32)
    System.arraycopy(keyBytes, 0, result, 0, min)
    if (min > 0 && min < 32) {
        for (i in min until 32) {
            result[i] = keyBytes[i % min]
        }
    } else if (min == 0) {
        // Fallback for completely empty keys to avoid zero-fill
        System.arraycopy(
            "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90".decodeHex(),
            0,
            result,
            0,
            32,
        )
    }
    return result
}
