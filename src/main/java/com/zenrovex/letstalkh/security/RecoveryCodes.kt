/*
 * Creates and checks 16-character recovery codes: generate returns four hyphenated groups, while
 * normalize strips separators and returns the bare 16 characters or null.
 */
package com.zenrovex.letstalkh.security

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import kotlin.text.CharCategory

internal object RecoveryCodes {

    /**
     * 32 symbols with I, O, 0 and 1 left out, so each character carries 5 bits and a code carries
     * 80 bits.
     */
    private const val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private val format = "[$alphabet]{16}".toRegex()

    fun generate(): String {
        val rand = SecureRandom()
        val chars = CharArray(16) { alphabet[rand.nextInt(alphabet.length)] }
        return String(chars).chunked(4).joinToString("-")
    }

    /**
     * Example: " abcd–efgh jklm-npqr " becomes ABCDEFGHJKLMNPQR, while any other length or any I,
     * O, 0 or 1 gives null.
     */
    fun normalize(input: String): String? {
        val cleaned = Normalizer.normalize(input, Normalizer.Form.NFKC)
            .uppercase(Locale.ROOT)
            .filter { ch ->
                !ch.isWhitespace() &&
                ch.category != CharCategory.DASH_PUNCTUATION &&
                ch.category != CharCategory.FORMAT &&
                ch != '\u2212'
            }

        return cleaned.takeIf { it.matches(format) }
    }
}
