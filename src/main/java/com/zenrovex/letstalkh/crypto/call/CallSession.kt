package com.zenrovex.letstalkh.crypto.call

import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.ratchet.EncryptedPacket
import com.zenrovex.letstalkh.crypto.ratchet.RatchetState

/**
 * Encapsulates Double Ratchet state dedicated strictly to a single call-signaling session.
 * Zeroes its key material when destroyed.
 */
class CallSession(
    val callId: String,
    private val ratchet: DoubleRatchet,
    private var state: RatchetState,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Once true, encryptSignal and decryptSignal throw and destroy returns at once.
     */
    private var isDestroyed = false

    /**
     * Encrypts a structured signal payload using this call-session's Ratchet instance
     * and advances the ratchet state.
     */
    @Synchronized
    fun encryptSignal(payloadJsonString: String): EncryptedPacket {
        if (isDestroyed) throw IllegalStateException("CallSession $callId has been destroyed")
        val plaintext = payloadJsonString.toByteArray(Charsets.UTF_8)
        // State is replaced only after encrypt returns, so if it throws, the previous state stays
        // in place.
        val (nextState, packet) = ratchet.encrypt(state, plaintext)
        state = nextState
        return packet
    }

    /**
     * Decrypts an incoming signaling packet using this call-session's Ratchet instance
     * and advances the ratchet state.
     */
    @Synchronized
    fun decryptSignal(packet: EncryptedPacket): String {
        if (isDestroyed) throw IllegalStateException("CallSession $callId has been destroyed")
        // A failed decrypt throws before the assignment, leaving the ratchet state unchanged.
        val (nextState, plaintext) = ratchet.decrypt(state, packet)
        state = nextState
        return String(plaintext, Charsets.UTF_8)
    }

    /**
     * Wipes the root key and chain keys of this session's ratchet state.
     */
    @Synchronized
    fun destroy() {
        // Repeated destroy calls are no-ops, so the keys are wiped once.
        if (isDestroyed) return
        isDestroyed = true
        // Synchronously clear sensitive keys on memory dispose
        state.rootKey.fill(0)
        // Chain keys are nullable; only arrays that exist are zeroed.
        if (state.sendChainKey != null) {
            state.sendChainKey?.fill(0)
        }
        if (state.recvChainKey != null) {
            state.recvChainKey?.fill(0)
        }
    }
}
