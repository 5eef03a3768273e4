/*
 * Holds X3DH initiator output; destroy zeroes both key arrays in place.
 */
package com.zenrovex.letstalkh.crypto.x3dh

data class X3DHInitiatorResult(
    val rootKey: ByteArray,
    val ephemeralPublicKey: ByteArray,
    val usedOneTimePreKeyId: Int?
) {
    fun destroy() {
        rootKey.fill(0)
        ephemeralPublicKey.fill(0)
    }
}
