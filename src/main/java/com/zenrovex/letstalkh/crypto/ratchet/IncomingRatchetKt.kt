/*
 * Decrypts an incoming packet, first with the stored session if there is one, and otherwise by
 * building a fresh session from the packet's X3DH header through the supplied bootstrap callback.
 */
@file:JvmName("IncomingRatchetKt")

package com.zenrovex.letstalkh.crypto.ratchet

suspend fun DoubleRatchet.receive(
    existing: RatchetState?,
    packet: EncryptedPacket,
    ownIdentity: String,
    bootstrap: suspend (X3DHHeader) -> RatchetState
): IncomingRatchet {
    if (existing != null) {
        try {
            val (state, plaintext) = decrypt(existing, packet)
            return IncomingRatchet(state, plaintext, save = true)
        } catch (e: RatchetAuthenticationException) {
            // Authentication and gap failures are swallowed only when the packet carries an X3DH
            // header to start over from.
            if (packet.header.x3dhHeader == null) {
                throw e
            }
        } catch (e: RatchetGapException) {
            if (packet.header.x3dhHeader == null) {
                throw e
            }
        }
    }
    val header: X3DHHeader = packet.header.x3dhHeader
        ?: throw MissingRatchetSession()
    val key = header.ephemeralPublicKeyHex.lowercase()
    val bootstraps = existing?.peerBootstraps ?: emptyList()
    // The same ephemeral key seen again means this bootstrap was already used.
    if (bootstraps.contains(key)) {
        throw RatchetReplayException()
    }
    val x3dhState = bootstrap(header)
    val (state, plaintext) = decrypt(x3dhState, packet)
    // Simultaneous initiation: the side with the greater identity key drops its incoming session
    val loser = existing?.pendingX3dhHeader != null &&
        existing.recvChainKey == null &&
        ownIdentity.compareTo(header.senderIdentityKeyHex, ignoreCase = true) >= 0
    // Keeps the 16 newest bootstrap keys, so with 16 stored, adding one drops the oldest.
    val persisted = state.copy(peerBootstraps = (bootstraps + key).takeLast(16))
    return IncomingRatchet(persisted, plaintext, save = !loser)
}
