/*
 * Builds and checks signed session-repair requests. create signs a transcript of sender,
 * recipient, lowercased chain key and send time with an Ed25519 secret key. verify checks the
 * request's format and freshness, rebuilds the same transcript and checks the signature against
 * the peer identity key. matchesCurrentChain compares a request with the local sending ratchet
 * key, and newControlId adds a random prefixed id.
 */
package com.zenrovex.letstalkh.crypto.ratchet

import com.goterl.lazysodium.LazySodiumAndroid
import java.util.UUID

object SessionRepair {
    const val REQUEST_PREFIX = "SESSION_REPAIR_REQUEST::"
    const val CONFIRMATION = "SESSION_REPAIR_CONFIRMED"
    const val CONTROL_ID_PREFIX = "call-"
    const val INTERVAL_MS = 30_000L

    /**
     * Fields are nullable, so verify returns false on a missing chain or signature instead of
     * throwing.
     */
    data class Request(val chain: String?, val sentAt: Long, val signature: String?)

    /**
     * 64 hex characters encode a 32-byte public key, and 128 encode a 64-byte detached signature.
     */
    private val publicKey = Regex("[0-9a-fA-F]{64}")
    private val signature = Regex("[0-9a-fA-F]{128}")

    fun validChain(chain: String?): Boolean = chain?.matches(publicKey) == true

    fun create(
        sodium: LazySodiumAndroid,
        sender: String,
        recipient: String,
        chain: String,
        secret: ByteArray,
        now: Long
    ): Request? {
        // A libsodium Ed25519 secret key is 64 bytes; bad input or a failed signing step gives
        // null rather than an exception.
        if (!validChain(chain) || secret.size != 64) return null
        val message = transcript(sender, recipient, chain, now)
        val value = ByteArray(64)
        if (!sodium.cryptoSignDetached(value, message, message.size.toLong(), secret)) return null
        return Request(chain, now, sodium.toHexStr(value))
    }

    fun verify(
        sodium: LazySodiumAndroid,
        sender: String,
        recipient: String,
        request: Request,
        identity: ByteArray,
        now: Long
    ): Boolean {
        val chain = request.chain ?: return false
        val value = request.signature ?: return false
        // Accepts requests sent up to INTERVAL_MS ago or up to 15 s in the future.
        if (!validChain(chain) || !signature.matches(value) || now - INTERVAL_MS > request.sentAt || request.sentAt > now + 15_000L) return false
        // The transcript uses the request's own sentAt, not now, so it matches the bytes the
        // sender signed.
        val message = transcript(sender, recipient, chain, request.sentAt)
        return sodium.cryptoSignVerifyDetached(sodium.toBinary(value), message, message.size, identity)
    }

    fun newControlId(): String = "$CONTROL_ID_PREFIX${UUID.randomUUID()}"

    /**
     * Returns false when there is no sending key pair; the hex comparison ignores case.
     */
    fun matchesCurrentChain(sodium: LazySodiumAndroid, state: RatchetState, request: Request): Boolean =
        state.sendRatchetKeyPair?.publicKey?.let { sodium.toHexStr(it).equals(request.chain, true) } == true

    /**
     * Lowercasing the chain makes hex case irrelevant to the signature, and the fixed first line
     * ties it to this message kind.
     */
    private fun transcript(sender: String, recipient: String, chain: String, sentAt: Long): ByteArray =
        listOf(
            "letstalkh-session-repair-v1",
            sender,
            recipient,
            chain.lowercase(),
            sentAt.toString()
        ).joinToString("\n").encodeToByteArray()
}
