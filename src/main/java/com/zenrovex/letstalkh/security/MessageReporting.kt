/*
 * Builds and checks message report commitments. The sender draws a random 32-byte opening and
 * publishes an HMAC-SHA256 commitment, keyed by that opening, over the packet id, message id,
 * revision, expiry and text. A receiver later passes a delivery receipt and the opening; `receive`
 * matches the receipt's decoded payload against its own metadata, recomputes the commitment and
 * returns a proof only when everything agrees.
 */
package com.zenrovex.letstalkh.security

import com.google.gson.Gson
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MessageReporting {
    data class Outgoing(val opening: String, val commitment: String)

    private const val MAX_TEXT_BYTES = 128 * 1024

    // Payload of a delivery receipt: sender, recipient, group, packet id, expiry and commitment hex.
    private data class Delivery(
        val s: String,
        val r: String,
        val g: String?,
        val p: String,
        val e: Long,
        val c: String
    )

    private val random = SecureRandom()
    private val gson = Gson()

    fun create(packetId: String, messageId: String, revision: Long, expiresAt: Long?, text: String): Outgoing? {
        /**
         * Ids must survive a UUID parse-and-print round trip, and the text's UTF-8 encoding is
         * capped at 128 KiB.
         */
        if (!canonicalId(packetId) || !canonicalId(messageId) || revision < 0 || text.isBlank() || text.toByteArray().size > MAX_TEXT_BYTES) return null
        val opening = ByteArray(32).also(random::nextBytes)
        /**
         * The opening is zeroed after hex encoding, so only the returned hex copy remains.
         */
        return try { Outgoing(opening.hex(), commitment(opening, packetId, messageId, revision, expiresAt, text).hex()) } finally { opening.fill(0) }
    }

    fun receive(receipt: String?, opening: String?, packetId: String?, messageId: String, revision: Long, expiresAt: Long?, text: String, sender: String, recipient: String?, group: String?): MessageReportProof? {
        // 64 hex characters decode to the 32-byte opening.
        if (receipt == null || receipt.length > 1024 || opening == null || opening.length != 64 || packetId == null || recipient == null || text.toByteArray().size > MAX_TEXT_BYTES) return null
        return runCatching {
            // Any failed require, decode or null payload field ends in null through `getOrNull`.
            val parts = receipt.split('.'); require(parts.size == 3 && parts[0].length == 16 && parts[2].length == 43)
            val payload = gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8), Delivery::class.java)
            // A missing expiry compares as 0, the same value `commitment` writes for it.
            require(payload.s == sender && payload.r == recipient && payload.g == group && payload.p == packetId && payload.e == (expiresAt ?: 0L))
            // `MessageDigest.isEqual` compares the two digests in constant time.
            val raw = opening.unhex(); try { require(MessageDigest.isEqual(commitment(raw, packetId, messageId, revision, expiresAt, text), payload.c.unhex())) } finally { raw.fill(0) }
            MessageReportProof(opening, receipt)
        }.getOrNull()
    }

    // HMAC-SHA256 keyed with the opening over the message metadata header followed by the text.
    private fun commitment(opening: ByteArray, packetId: String, messageId: String, revision: Long, expiresAt: Long?, text: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256"); mac.init(SecretKeySpec(opening, "HmacSHA256"))
        mac.update("letstalkh/report/commitment/v1\n$packetId\n$messageId\n$revision\n${expiresAt ?: 0}\n".toByteArray()); return mac.doFinal(text.toByteArray())
    }

    /**
     * Uppercase ids fail, because `UUID.toString` prints lowercase.
     */
    private fun canonicalId(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun String.unhex(): ByteArray { require(length == 64); return ByteArray(32) { substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
}
