package com.zenrovex.letstalkh.data

/**
 * Holds the pin and optional public key read from a contact code.
 */
data class ContactQrIdentity(val pin: String, val publicKeyHex: String? = null)
