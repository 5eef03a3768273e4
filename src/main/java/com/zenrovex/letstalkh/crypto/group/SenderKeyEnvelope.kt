/*
 * Holds one encrypted group message with its chain index and signature. Equality is overridden
 * because data-class defaults compare arrays by reference, not by content.
 */
package com.zenrovex.letstalkh.crypto.group

/**
 * Encrypted group message envelope.
 */
data class SenderKeyEnvelope(
    val ciphertext: ByteArray,
    val chainIndex: Int,
    val signature: ByteArray
) {
    // Byte arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SenderKeyEnvelope) return false
        if (!ciphertext.contentEquals(other.ciphertext)) return false
        if (chainIndex != other.chainIndex) return false
        if (!signature.contentEquals(other.signature)) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the field hashes with factor 31, consistent with equals, so envelopes with
        // equal content hash alike.
        return (ciphertext.contentHashCode() * 31 + chainIndex) * 31 + signature.contentHashCode()
    }
}
