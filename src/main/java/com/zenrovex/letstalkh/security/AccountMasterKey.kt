package com.zenrovex.letstalkh.security

import com.zenrovex.letstalkh.data.ContactQr
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.text.CharCategory

/**
 * Recovery master key: the LTK1 prefix, the account PIN, the first 256 bits
 * of the secret as upper-case hex in groups of eight, and a checksum made of
 * the first four bytes of SHA-256 over prefix, PIN and hex. `decode` accepts
 * the key with any whitespace, dashes or format characters and checks prefix,
 * length, PIN, hex and checksum.
 */
object AccountMasterKey {
    private const val PREFIX = "LTK1"
    private val HEX = Regex("[0-9A-F]{64}")

    private fun checksum(body: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.US_ASCII))
        return d.take(4).joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }

    fun encode(pin: String, secretHex: String): String {
        require(ContactQr.validPin(pin) && secretHex.matches(Regex("[0-9A-Fa-f]{128}"))) { "Account keys are unavailable." }
        // Only the first 64 hex digits (256 bits) go into the key. They are upper-cased so the
        // checksum matches what `decode` recomputes after upper-casing.
        val hex = secretHex.take(64).uppercase()
        return listOf(PREFIX, pin, hex.chunked(8).joinToString("-"), checksum("$PREFIX$pin$hex")).joinToString("-")
    }

    fun decode(raw: String): Pair<String, ByteArray> {
        // NFKC folds width variants to plain characters. Removing dashes also strips the
        // separators `encode` inserts, leaving prefix, PIN, hex and checksum.
        val compact = Normalizer.normalize(raw, Normalizer.Form.NFKC).uppercase().filterNot { c -> c.isWhitespace() || c.category == CharCategory.DASH_PUNCTUATION || c.category == CharCategory.FORMAT || c == '\u2212' }
        if (!compact.startsWith(PREFIX)) throw IllegalArgumentException(
            if (RecoveryCodes.normalize(raw) != null) "Use your short Data Migration code with a migration QR or file."
            else "Paste your complete LetsTalkh Recovery Master Key, starting with LTK1."
        )
        // 84 characters are the 4-character prefix, 8-character PIN, 64 hex digits and 8-character
        // checksum.
        if (compact.length != 84) throw IllegalArgumentException("Paste the whole Recovery Master Key. It contains 84 letters and digits, including LTK1 and your LetsTalkh PIN.")
        val pin = compact.substring(4, 12)
        val hex = compact.substring(12, 76)
        // The first 76 characters are prefix, PIN and hex, the same body `encode` checksums.
        if (!ContactQr.validPin(pin) || !HEX.matches(hex) || checksum(compact.take(76)) != compact.takeLast(8))
            throw IllegalArgumentException("Check your LetsTalkh Recovery Master Key for a typing error.")
        return pin to hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
