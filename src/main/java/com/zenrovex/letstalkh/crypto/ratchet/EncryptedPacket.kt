package com.zenrovex.letstalkh.crypto.ratchet

/**
 * One double-ratchet message as it travels inside the socket frames (JSON through Gson, so hex
 * strings): the header in clear and the sealed body. The MAC covers the header and the ciphertext.
 */
data class EncryptedPacket(
    val header: Header,
    val ciphertext: String,
    val mac: String
) {
    /**
     * ratchetPublicKey is the sender's current ratchet key, previousChainLength the number of
     * messages in its previous sending chain and messageNumber this message's index in the current
     * one. The first messages of a session carry the X3DH header until the peer answers.
     */
    data class Header(
        val ratchetPublicKey: String,
        val previousChainLength: Int,
        val messageNumber: Int,
        val x3dhHeader: X3DHHeader? = null
    )
}
