/*
 * Turns a 32-byte message key into three subkeys. It runs an HMAC-SHA256 expand step over a fixed
 * info label and splits the 88 output bytes.
 */
package com.zenrovex.letstalkh.crypto.ratchet

import java.util.Arrays

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

object MessageKeys {
    private val INFO = "letstalkh_msg_keys_v1".toByteArray(Charsets.UTF_8)
    private const val HMAC_ALGO = "HmacSHA256"

    fun derive(messageKey: ByteArray): DerivedMessageKeys {
        require(messageKey.size == 32) {
            "Message key must be exactly 32 bytes"
        }
        // 88 bytes need three 32-byte HMAC blocks, with the last one cut to 24 bytes.
        val okm = hkdfExpand(
            prk = messageKey,
            info = INFO,
            length = 88
        )
        return try {
            DerivedMessageKeys(
                okm.copyOfRange(0, 32),
                okm.copyOfRange(32, 64),
                okm.copyOfRange(64, 88)
            )
        } finally {
            // Wipes the combined output once the three copies are made, even if construction
            // throws.
            Arrays.fill(okm, 0.toByte())
        }
    }

    private fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(prk, HMAC_ALGO))
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var written = 0
        var counter = 1
        // Each block is the HMAC of the previous block, the info and a one-byte counter starting
        // at 1.
        while (written < length) {
            mac.reset()
            if (previous.isNotEmpty()) mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val toCopy = minOf(previous.size, length - written)
            System.arraycopy(previous, 0, out, written, toCopy)
            written += toCopy
            counter += 1
        }
        Arrays.fill(previous, 0)
        return out
    }
}
