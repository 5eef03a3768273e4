/*
 * Checks that an encrypted status attachment is well formed and converts it to and from a prefixed
 * JSON string for local storage.
 */
package com.zenrovex.letstalkh.data.status

import com.google.gson.Gson

data class StatusAttachment(
    val url: String,
    val keyHex: String,
    val ivHex: String,
    val sha256Hex: String
) {
    /**
     * Returns itself only if all four fields pass: keyHex and sha256Hex need exactly 64 hex
     * characters and ivHex exactly 24. Otherwise it throws IllegalArgumentException.
     */
    internal fun checked(): StatusAttachment {
        require(
            remoteStatusMediaUrl(url) != null
                && keyHex.matches(hex64)
                && ivHex.matches(hex24)
                && sha256Hex.matches(hex64)
        ) { "Invalid encrypted status attachment" }
        return this
    }

    /**
     * Validation runs before serialization, so an invalid attachment throws instead of being
     * stored.
     */
    internal fun localReference(): String = PREFIX + Gson().toJson(checked())

    companion object {
        const val PREFIX = "sealed-status:"
        private val hex64 = Regex("[a-fA-F0-9]{64}")
        private val hex24 = Regex("[a-fA-F0-9]{24}")

        // Returns null when the reference is not a sealed status attachment.
        internal fun fromLocal(reference: String): StatusAttachment? =
            if (reference.startsWith(PREFIX)) {
                // A string that has the prefix but a malformed or invalid payload throws rather
                // than returning null.
                Gson().fromJson(reference.removePrefix(PREFIX), StatusAttachment::class.java).checked()
            } else null
    }
}
