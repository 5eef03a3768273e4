/*
 * Packs an IPv4 address, a port and a 32-byte secret into migration QR text, encrypted with
 * AES-GCM under a PBKDF2 key. The key comes from a recovery code, and optionally a second copy
 * uses a password made from an account master key. create seals one or two 90-byte envelopes,
 * joins them, and Base64url-encodes them after a prefix that marks one or two. expiry and open
 * first decode the text and check its length and expiry window; open then chooses an envelope from
 * the kind of code entered. proof computes an HMAC-SHA256 keyed by the secret over a role byte and
 * both nonces.
 */
package com.zenrovex.letstalkh.security

import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object MigrationQr {
    private const val prefix = "LTM1:"
    private const val dualPrefix = "LTM2:"
    const val secretSize = 32
    /**
     * 24 hours, which is 86,400,000 ms.
     */
    const val validityMillis = 24L * 60L * 60L * 1000L
    /**
     * An 8-byte expiry, a 16-byte PBKDF2 salt and a 12-byte GCM nonce make 36 bytes.
     */
    private const val headerSize = Long.SIZE_BYTES + 16 + 12
    /**
     * A 4-byte IPv4 address, a 2-byte port and the 32-byte secret make 38 bytes.
     */
    private const val ticketSize = Int.SIZE_BYTES + Short.SIZE_BYTES + secretSize
    /**
     * 36 + 38 + 16-byte GCM tag = 90 bytes per envelope.
     */
    private const val envelopeSize = headerSize + ticketSize + 16
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    class Ticket(val address: InetAddress, val port: Int, val secret: ByteArray) {
        fun password(): CharArray = archivePassword(secret)
    }

    fun randomSecret(): ByteArray = ByteArray(secretSize).also(random::nextBytes)

    /**
     * 32 secret bytes encode to 43 unpadded Base64url characters.
     */
    fun archivePassword(secret: ByteArray): CharArray =
        encoder.encodeToString(secret).toCharArray()

    fun create(ticket: Ticket, recoveryCode: String, now: Long, masterKey: String? = null): String {
        // Only IPv4 is accepted, because the ticket reserves 4 address bytes.
        require(ticket.address.address.size == 4 && ticket.port in 1..65_535 && ticket.secret.size == secretSize)
        val encrypted = seal(ticket, migrationPassword(recoveryCode), now)
        if (masterKey == null) {
            return prefix + encoder.encodeToString(encrypted)
        }
        // Both envelopes share the same now, so their expiry fields match, which checkedExpiry
        // requires for dual QRs; salt and nonce differ.
        val current = seal(ticket, masterPassword(masterKey), now)
        return dualPrefix + encoder.encodeToString(encrypted + current)
    }

    private fun seal(ticket: Ticket, password: CharArray, now: Long): ByteArray {
        // The whole header later becomes AAD, so editing the expiry breaks the tag.
        val header = ByteBuffer.allocate(headerSize)
            .putLong(now + validityMillis)
            .put(ByteArray(16).also(random::nextBytes))
            .put(ByteArray(12).also(random::nextBytes))
            .array()
        // For ports above 32,767, toShort wraps, for example 65535 becomes -1; open restores the
        // value with and 0xffff.
        val plaintext = ByteBuffer.allocate(ticketSize)
            .put(ticket.address.address)
            .putShort(ticket.port.toShort())
            .put(ticket.secret)
            .array()
        return try {
            header + cipher(Cipher.ENCRYPT_MODE, password, header).doFinal(plaintext)
        } finally {
            plaintext.fill(0)
        }
    }

    fun expiry(raw: String, now: Long): Long =
        checkedExpiry(decode(raw), now)

    fun open(raw: String, recoveryCode: String, now: Long): Ticket {
        val bytes = decode(raw)
        checkedExpiry(bytes, now)
        // A dual QR opened with something that isn't a recovery code uses the master-key envelope.
        val masterMode = bytes.size == envelopeSize * 2 && RecoveryCodes.normalize(recoveryCode) == null
        val offset = if (masterMode) envelopeSize else 0
        val password = if (masterMode) masterPassword(recoveryCode) else migrationPassword(recoveryCode)
        val header = bytes.copyOfRange(offset, offset + headerSize)
        val encrypted = bytes
        val plaintext = try {
            // Decrypts the 38 ticket bytes plus 16 tag bytes that follow the chosen header.
            cipher(Cipher.DECRYPT_MODE, password, header)
                .doFinal(encrypted, offset + headerSize, ticketSize + 16)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Incorrect recovery code or damaged migration QR.")
        }
        try {
            val buffer = ByteBuffer.wrap(plaintext)
            val address = ByteArray(4).also(buffer::get).let { InetAddress.getByAddress(it) }
            val port = buffer.short.toInt() and 0xffff
            // create never writes port 0.
            require(port != 0) { "Invalid migration QR code." }
            return Ticket(address, port, ByteArray(secretSize).also(buffer::get))
        } finally {
            plaintext.fill(0)
        }
    }

    fun proof(secret: ByteArray, clientNonce: ByteArray, serverNonce: ByteArray, sender: Boolean): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        // Role byte 1 for the sender and 2 otherwise, so the two sides' proofs differ for the same
        // nonces.
        mac.update(if (sender) 1 else 2)
        mac.update(clientNonce)
        return mac.doFinal(serverNonce)
    }

    private fun decode(raw: String): ByteArray {
        val count = when {
            raw.startsWith(prefix) -> 1
            raw.startsWith(dualPrefix) -> 2
            else -> throw IllegalArgumentException("Choose a LetsTalkh migration QR code.")
        }
        // The length is checked before decoding: 5 + 120 = 125 characters for one envelope, and
        // 245 for two. Both prefixes are 5 characters, so prefix.length serves for either.
        require(raw.length == prefix.length + encoder.encodeToString(ByteArray(envelopeSize * count)).length) {
            "Invalid migration QR code."
        }
        val bytes = try {
            Base64.getUrlDecoder().decode(raw.substring(prefix.length))
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("Choose a LetsTalkh migration QR code.")
        }
        require(bytes.size == envelopeSize * count) { "Invalid migration QR code." }
        return bytes
    }

    private fun checkedExpiry(bytes: ByteArray, now: Long): Long {
        val buffer = ByteBuffer.wrap(bytes)
        val expiry = buffer.long
        // In a dual QR, the second envelope's expiry at byte 90 must equal the first.
        require(bytes.size == envelopeSize || buffer.getLong(envelopeSize) == expiry) {
            "Invalid migration QR code."
        }
        if (expiry <= now) throw MigrationQrExpired()
        // With now = 0, the expiry must lie in (0, 86,700,000]; the extra 300,000 ms allows five
        // minutes of clock difference.
        require(expiry <= now + validityMillis + 5L * 60L * 1000L) {
            "Check the date and time on both devices."
        }
        return expiry
    }

    private fun migrationPassword(code: String): CharArray {
        return (RecoveryCodes.normalize(code)
            ?: throw IllegalArgumentException("Enter the 16-character Data Migration code for this QR."))
            .toCharArray()
    }

    private fun masterPassword(code: String): CharArray {
        val master = AccountMasterKey.decode(code).second
        return try {
            archivePassword(master)
        } finally {
            master.fill(0)
        }
    }

    private fun cipher(mode: Int, password: CharArray, header: ByteArray): Cipher {
        val spec = PBEKeySpec(
            password,
            header.copyOfRange(Long.SIZE_BYTES, Long.SIZE_BYTES + 16),
            310_000,
            256
        )
        // PBEKeySpec keeps its own copy, so the caller's array can be wiped here; each caller
        // passes a freshly built array.
        password.fill('\u0000')
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    mode,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, header.copyOfRange(Long.SIZE_BYTES + 16, headerSize))
                )
                // The expiry, salt and nonce are all authenticated.
                updateAAD(header)
            }
        } finally {
            key.fill(0)
        }
    }
}
