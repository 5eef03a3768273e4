/*
 * Holds the X3DH header keys as hex and an optional one-time pre-key id.
 */
package com.zenrovex.letstalkh.crypto.ratchet

data class X3DHHeader(
    val senderIdentityKeyHex: String,
    val ephemeralPublicKeyHex: String,
    val usedOneTimePreKeyId: Int? = null
)
