package com.zenrovex.letstalkh.data

import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlin.text.Regex

object ContactQr {
    /**
     * matches needs the whole string to fit, so validPin alone rejects " lt123456" until a caller
     * trims and upper-cases it.
     */
    private val pinPattern = Regex("LT[0-9]{6}")
    private val keyPattern = Regex("[0-9a-fA-F]{64}")

    fun validPin(pin: String): Boolean = pinPattern.matches(pin)

    fun encode(pin: String, publicKeyHex: String): String {
        val normalizedPin = pin.trim().uppercase(Locale.ROOT)
        require(validPin(normalizedPin) && keyPattern.matches(publicKeyHex)) {
            "Your contact identity is not ready yet."
        }
        // No JSON escaping is needed because the check above limits pin and key to letters and
        // digits.
        return "{\"type\":\"letstalkh_contact\",\"version\":1," +
            "\"pin\":\"$normalizedPin\",\"publicKeyHex\":\"${publicKeyHex.lowercase(Locale.ROOT)}\"}"
    }

    fun invitationLink(pin: String): String {
        val normalizedPin = pin.trim().uppercase(Locale.ROOT)
        require(validPin(normalizedPin)) { "Your contact identity is not ready yet." }
        return "https://www.invite-link.example/invite/$normalizedPin"
    }

    fun parse(raw: String): Result<ContactQrIdentity> = runCatching {
        // The cap applies to the untrimmed input before any parsing is done.
        require(raw.length <= 4_096) { "This is not a LetsTalkh contact QR code." }
        val trimmed = raw.trim()
        val parsed = when {
            trimmed.startsWith("{") -> {
                val json = JsonParser.parseString(trimmed).asJsonObject
                // Version and type may be absent, but when present they must match; a non-numeric
                // version throws, and runCatching turns that into a failure.
                require(!json.has("version") || json["version"].asInt == 1) { "This contact code uses an unsupported version." }
                require(!json.has("type") || json["type"].asString == "letstalkh_contact") { "This is not a contact QR code." }
                // A missing pin becomes an empty string and fails validPin later, and a JSON null
                // key counts as no key.
                ContactQrIdentity(json["pin"]?.asString.orEmpty(), json["publicKeyHex"]?.takeUnless { it.isJsonNull }?.asString)
            }
            trimmed.startsWith("letstalkh:", ignoreCase = true) -> {
                val uri = URI(trimmed)
                require(uri.scheme.equals("letstalkh", ignoreCase = true) &&
                    uri.rawAuthority.equals("add", ignoreCase = true) &&
                    uri.rawFragment == null &&
                    (uri.rawPath ?: "") in listOf("", "/")
                )
                val p = fields(uri, setOf("pin", "key"))
                ContactQrIdentity(pin = p["pin"].orEmpty(), publicKeyHex = p["key"])
            }
            trimmed.startsWith("https:", ignoreCase = true) -> {
                val uri = URI(trimmed)
                require(uri.rawAuthority.equals("www.invite-link.example", ignoreCase = true) && uri.rawFragment == null)
                val path = uri.rawPath ?: ""
                // The prefix is 8 characters and a pin such as LT123456 adds 8, giving 16;
                // validPin checks the pin's shape later.
                require(path.startsWith("/invite/") && path.length == 16)
                val p = fields(uri, setOf("key"))
                ContactQrIdentity(path.removePrefix("/invite/"), p["key"])
            }
            else -> ContactQrIdentity(trimmed)
        }
        // Every branch ends here, so " lt123456 " from any form becomes "LT123456".
        val pin = parsed.pin.trim().uppercase(Locale.ROOT)
        require(validPin(pin)) { "Scan a LetsTalkh contact code containing LT and six digits." }
        val key = parsed.publicKeyHex
        // A key may be absent, but when present it must be exactly 64 hex digits.
        require(key == null || key.matches(keyPattern)) { "The contact code contains an invalid public key." }
        parsed.copy(pin = pin, publicKeyHex = key?.lowercase(Locale.ROOT))
    }

    private fun fields(uri: URI, allowed: Set<String>): Map<String, String> {
        val result = linkedMapOf<String, String>()
        // A null query yields an empty map, and each item needs an '=', while limit 2 keeps any
        // later '=' inside the value.
        uri.rawQuery?.split(*charArrayOf('&'))?.forEach { item ->
            val parts = item.split(*charArrayOf('='), limit = 2)
            require(parts.size == 2)
            val key = URLDecoder.decode(parts[0], "UTF-8")
            // Keys are checked after decoding, so an encoded duplicate of a key is still rejected.
            require(key in allowed && key !in result) { "The contact link has unexpected or duplicate fields." }
            val value = URLDecoder.decode(parts[1], "UTF-8")
            result[key] = value
        }
        return result
    }
}
