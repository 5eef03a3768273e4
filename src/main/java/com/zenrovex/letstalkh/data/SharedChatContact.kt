package com.zenrovex.letstalkh.data

import java.util.Locale

/**
 * A tiny, offline contact share. It carries only the display name entered by
 * the sender and a validated PIN.
 */
data class SharedChatContact private constructor(
    val name: String,
    val pin: String,
) {
    /** Stable header plus two free-form lines. */
    fun encode(): String =
        "$HEADER\n$name\n$PIN_LABEL$pin"

    companion object {
        private const val HEADER = "LetsTalkh contact"
        private const val PIN_LABEL = "PIN: "

        fun create(name: String, pin: String): SharedChatContact? {
            val normalizedPin = pin.trim().uppercase(Locale.ROOT)
            if (!ContactQr.validPin(normalizedPin)) return null
            // Control characters, U+2028 and U+2029 become spaces so a name can never add lines to
            // the three-line encoding. A blank name falls back to the PIN.
            val normalizedName = name
                .map { if (it.isISOControl() || it == '\u2028' || it == '\u2029') ' ' else it }
                .joinToString("")
                .trim()
                .take(120)
                .trimEnd()
                .ifBlank { normalizedPin }
            return SharedChatContact(normalizedName, normalizedPin)
        }

        /** Returns null for anything except LetsTalkh's exact two-field format. */
        fun decode(text: String): SharedChatContact? {
            if (!text.startsWith("$HEADER\n") || text.length > 180) return null
            val lines = text.split('\n')
            if (lines.size != 3 || !lines[2].startsWith(PIN_LABEL)) return null
            // Re-encoding must reproduce the input exactly, so text that create would trim,
            // uppercase or truncate is rejected.
            return create(name = lines[1], pin = lines[2].removePrefix(PIN_LABEL))
                ?.takeIf { it.encode() == text }
        }

        /** Accepts only the exact six-line vCard layout of the older share format. */
        fun decodeLegacyVCard(text: String): SharedChatContact? {
            if (text.length > 8192) return null
            // trimEnd tolerates a trailing newline, and lines() also splits on CR and CRLF.
            val lines = text.trimEnd().lines()
            if (lines.size != 6 ||
                lines.first() != "BEGIN:VCARD" ||
                lines[1] != "VERSION:3.0" ||
                !lines[2].startsWith("FN:") ||
                !lines[3].startsWith("NOTE:LetsTalkh PIN ") ||
                lines.last() != "END:VCARD"
            ) return null
            val pin = lines[3].removePrefix("NOTE:LetsTalkh PIN ")
            // The PIN in the URL must repeat the NOTE PIN exactly.
            if (lines[4] != "URL:letstalkh://contact?pin=$pin") return null
            return create(name = lines[2].removePrefix("FN:"), pin = pin)
        }
    }
}
