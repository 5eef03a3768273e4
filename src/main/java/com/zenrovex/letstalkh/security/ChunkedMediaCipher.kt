/*
 * Encrypts media as a magic header followed by AES-GCM frames, and decrypts either that layout or
 * a single unchunked GCM stream. For each chunk of up to CHUNK bytes, encrypt writes a 4-byte
 * plaintext length and then the ciphertext with its 16-byte tag, ending with a zero-length frame.
 * Every frame's nonce and AAD come from its index and length through cipher, so decrypting a frame
 * at the wrong index or length fails the tag check. validateHeader, decryptFrame and encryptFrame
 * expose the same per-frame steps.
 */
package com.zenrovex.letstalkh.security

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.nio.ByteBuffer

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object ChunkedMediaCipher {
    private val magic = "LTMC0002".toByteArray(Charsets.US_ASCII)
    const val CHUNK = 256 * 1024
    const val HEADER_SIZE = 8
    /**
     * 20 equals the 4-byte length prefix plus the 16-byte GCM tag added to every frame.
     */
    const val FRAME_OVERHEAD = 20

    // Each chunk gets its own nonce (index in the last 4 IV bytes) and is bound to its index and length via AAD.
    private fun cipher(
        mode: Int,
        key: ByteArray,
        iv: ByteArray,
        index: Int,
        length: Int
    ): Cipher {
        require(key.size == 32 && iv.size == 12 && index >= 0)
        val chunkIv = iv.copyOf()
        // For example, index 5 sets IV bytes 8..11 to 00 00 00 05, so only the first 8 caller
        // bytes are shared across frames. The copy leaves the caller's iv unchanged.
        ByteBuffer.wrap(chunkIv, 8, 4).putInt(index)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, chunkIv))
            updateAAD(magic + ByteBuffer.allocate(8).putInt(index).putInt(length).array())
        }
    }

    internal fun validateHeader(header: ByteArray) {
        if (!header.contentEquals(magic)) {
            throw IllegalArgumentException("Invalid encrypted media header")
        }
    }

    internal fun decryptFrame(
        frame: ByteBuffer,
        key: ByteArray,
        iv: ByteArray,
        index: Int,
        expectedSize: Int
    ): ByteArray {
        // This reads the 4-byte length prefix and rejects it unless it equals expectedSize. The
        // following get then takes expectedSize plus 16 tag bytes, advancing frame's position to
        // the next frame.
        if (expectedSize !in 0..CHUNK || frame.int != expectedSize) {
            throw IllegalArgumentException("Invalid encrypted media frame")
        }
        val ciphertext = ByteArray(expectedSize + 16)
        frame.get(ciphertext)
        return cipher(Cipher.DECRYPT_MODE, key, iv, index, expectedSize).doFinal(ciphertext)
    }

    internal fun encryptFrame(
        data: ByteArray,
        size: Int,
        key: ByteArray,
        iv: ByteArray,
        index: Int
    ): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, iv, index, size).doFinal(data, 0, size)

    fun encrypt(input: InputStream, output: OutputStream, key: ByteArray, iv: ByteArray) {
        DataOutputStream(output).also { stream ->
            stream.write(magic)
            val data = ByteArray(CHUNK)
            var index = 0
            // An empty frame marks the end of the stream.
            do {
                var total = 0
                while (total < data.size) {
                    val read = input.read(data, total, data.size - total)
                    if (read < 0) break
                    // A read of 0 is not end of stream. The single-byte read blocks until a byte
                    // or -1 arrives, so the chunk keeps filling.
                    if (read == 0) {
                        val next = input.read()
                        if (next < 0) break
                        data[total] = next.toByte()
                        total += 1
                    } else {
                        total += read
                    }
                }
                stream.writeInt(total)
                stream.write(encryptFrame(data, total, key, iv, index++))
            } while (total != 0)
            data.fill(0)
            stream.flush()
        }
    }

    fun decrypt(input: InputStream, output: OutputStream, key: ByteArray, iv: ByteArray) {
        val counted = PushbackInputStream(input, magic.size)
        val first = ByteArray(magic.size)
        var count = 0
        while (count < first.size) {
            val read = counted.read(first, count, first.size - count)
            if (read < 0) break
            count += read
        }
        if (count == magic.size && first.contentEquals(magic)) {
            val stream = DataInputStream(counted)
            var index = 0
            while (true) {
                val length = stream.readInt()
                if (length !in 0..CHUNK) {
                    throw IllegalArgumentException("Invalid encrypted media frame")
                }
                val ciphertext = ByteArray(length + 16)
                stream.readFully(ciphertext)
                val plaintext = cipher(Cipher.DECRYPT_MODE, key, iv, index++, length)
                    .doFinal(ciphertext)
                output.write(plaintext)
                plaintext.fill(0)
                // The final empty frame still carries a tag, so a stream cut before it makes
                // readInt or readFully throw instead of ending quietly.
                if (length == 0) break
            }
            if (stream.read() != -1) {
                throw IllegalArgumentException("Unexpected encrypted media tail")
            }
            return
        }

        // No header: data is a single AES-GCM stream without chunking.
        counted.unread(first, 0, count)
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            CipherInputStream(counted, this).use { it.copyTo(output, CHUNK) }
        }
    }

}
