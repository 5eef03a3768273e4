/*
 * Encrypts a photo two CHUNK blocks and 1000 bytes long with a seeded 32-byte key and 12-byte IV,
 * and checks that decryption restores it. It also checks that a flipped bit, a 10-byte cut and one
 * extra byte are each refused with a different exception.
 */
package com.zenrovex.letstalkh.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import javax.crypto.AEADBadTagException
import kotlin.random.Random

/** Media is encrypted in chunks before upload and decrypted after download. */
class MediaCipherTest {
    private val key = Random(1).nextBytes(32)
    private val iv = Random(2).nextBytes(12)
    /**
     * Two full chunks plus a partial third, so a short final chunk is covered.
     */
    private val photo = Random(3).nextBytes(ChunkedMediaCipher.CHUNK * 2 + 1000)

    private fun encrypt(bytes: ByteArray) = ByteArrayOutputStream().also {
        ChunkedMediaCipher.encrypt(ByteArrayInputStream(bytes), it, key, iv)
    }.toByteArray()

    private fun decrypt(bytes: ByteArray) = ByteArrayOutputStream().also {
        ChunkedMediaCipher.decrypt(ByteArrayInputStream(bytes), it, key, iv)
    }.toByteArray()

    @Test
    fun downloadedMediaDecryptsToTheSentBytes() {
        assertArrayEquals(photo, decrypt(encrypt(photo)))
    }

    @Test
    fun tamperedCutOrExtendedMediaIsRefused() {
        val sealed = encrypt(photo)
        val flipped = sealed.copyOf().also { it[5000] = (it[5000].toInt() xor 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { decrypt(flipped) }
        // Cutting 10 bytes ends the stream early, giving an EOFException.
        assertThrows(EOFException::class.java) { decrypt(sealed.copyOf(sealed.size - 10)) }
        // One trailing zero byte after the last chunk gives an IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { decrypt(sealed + 0) }
    }
}
