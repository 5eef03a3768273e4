/*
 * Holds one Double Ratchet session: root and chain keys, ratchet keys, message counters, skipped
 * keys and bootstrap bookkeeping. It round-trips through Gson JSON for storage. Equality and
 * hashing cover only key material and the three counters, so states that differ only in skipped
 * keys, pending header or bootstraps compare equal.
 */
package com.zenrovex.letstalkh.crypto.ratchet

import com.google.gson.Gson

import kotlin.text.Charsets

data class RatchetState(
    val rootKey: ByteArray,
    val sendChainKey: ByteArray?,
    val recvChainKey: ByteArray?,
    val sendRatchetKeyPair: DhKeyPair?,
    val recvRatchetPublicKey: ByteArray?,
    val sendMessageNumber: Int = 0,
    val recvMessageNumber: Int = 0,
    val previousSendCount: Int = 0,
    val skippedMessageKeys: Map<String, ByteArray> = emptyMap(),
    val pendingX3dhHeader: X3DHHeader? = null,
    val peerBootstraps: List<String>? = null
) {
    /**
     * A new Gson instance is built on every call, and byte arrays are written as JSON number
     * arrays.
     */
    fun serialize(): ByteArray =
        Gson().toJson(this).toByteArray(Charsets.UTF_8)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RatchetState) return false
        return rootKey.contentEquals(other.rootKey) &&
            (sendChainKey?.contentEquals(other.sendChainKey ?: ByteArray(0)) ?: (other.sendChainKey == null)) &&
            (recvChainKey?.contentEquals(other.recvChainKey ?: ByteArray(0)) ?: (other.recvChainKey == null)) &&
            sendRatchetKeyPair == other.sendRatchetKeyPair &&
            (recvRatchetPublicKey?.contentEquals(other.recvRatchetPublicKey ?: ByteArray(0)) ?: (other.recvRatchetPublicKey == null)) &&
            sendMessageNumber == other.sendMessageNumber &&
            recvMessageNumber == other.recvMessageNumber &&
            previousSendCount == other.previousSendCount
    }

    /**
     * Hashes the same fields that equals compares, so equal states hash alike.
     */
    override fun hashCode(): Int {
        var result = rootKey.contentHashCode()
        result = 31 * result + (sendChainKey?.contentHashCode() ?: 0)
        result = 31 * result + (recvChainKey?.contentHashCode() ?: 0)
        result = 31 * result + (sendRatchetKeyPair?.hashCode() ?: 0)
        result = 31 * result + (recvRatchetPublicKey?.contentHashCode() ?: 0)
        result = 31 * result + sendMessageNumber
        result = 31 * result + recvMessageNumber
        result = 31 * result + previousSendCount
        return result
    }

    companion object {
        /**
         * Gson leaves peerBootstraps null when the JSON lacks it, and receive treats that null as
         * an empty list.
         */
        fun deserialize(bytes: ByteArray): RatchetState =
            Gson().fromJson(bytes.toString(Charsets.UTF_8), RatchetState::class.java)
    }
}
