/*
 * Pairs the session state reached after a received packet with its decrypted plaintext and a flag
 * telling the caller whether to persist that state.
 */
package com.zenrovex.letstalkh.crypto.ratchet

data class IncomingRatchet(
    val state: RatchetState,
    val plaintext: ByteArray,
    val save: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IncomingRatchet) return false
        // Plaintext is compared by content, not by array reference, and hashCode below follows the
        // same rule.
        return state == other.state &&
            plaintext.contentEquals(other.plaintext) &&
            save == other.save
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + plaintext.contentHashCode()
        result = 31 * result + save.hashCode()
        return result
    }
}
