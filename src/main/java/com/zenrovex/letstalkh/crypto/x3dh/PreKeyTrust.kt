/*
 * Checks a fetched pre-key bundle before a session uses it. verify requires the bundle's account
 * id to equal the requested one in canonical UUID form. It compares the identity key with any
 * pinned key and checks the signed pre-key's signature with the caller's function. Any failure
 * throws IllegalStateException, and success returns the decoded key bytes.
 */
package com.zenrovex.letstalkh.crypto.x3dh

import com.zenrovex.letstalkh.data.network.PreKeyBundleResponse
import java.util.UUID

object PreKeyTrust {
    /** Accepts only one canonical account identity, never duplicate UUID spellings. */
    fun canonicalUserId(value: String?): String? =
        value?.let { candidate ->
            runCatching { UUID.fromString(candidate).toString() }.getOrNull()
                ?.takeIf { UUID.fromString(candidate).toString().equals(candidate, ignoreCase = true) }
        }

    /** Requires the bundle identity to match the pinned identity key when one is set. */
    fun identity(value: String?, pinned: String?): ByteArray {
        val identity = value.hex(32)
        // Comparing decoded bytes lets pinned and received keys differ in hex case; a blank pin
        // skips the check.
        if (!pinned.isNullOrBlank() && !identity.contentEquals(pinned.hex(32))) {
            throw IllegalStateException("Peer identity changed")
        }
        return identity
    }

    /** Validates a pre-key bundle's account, pinned identity and signed pre-key before a session is created. */
    fun verify(
        bundle: PreKeyBundleResponse,
        requestedId: String,
        pinnedIdentity: String?,
        verifySignature: (signature: ByteArray, message: ByteArray, publicKey: ByteArray) -> Boolean
    ): VerifiedBundle {
        val requestedIdentityOwner = canonicalUserId(requestedId)
            ?: throw IllegalStateException("Peer account ID is missing")
        // A null or non-canonical user_id becomes null, which never equals the non-null requested
        // id.
        if (canonicalUserId(bundle.user_id) != requestedIdentityOwner) {
            throw IllegalStateException("Pre-key bundle returned a different account")
        }
        val identity = identity(bundle.identity_key, pinnedIdentity)
        val signedPreKey = bundle.signed_prekey.public_key.hex(32)
        // The signed pre-key's raw 32 bytes are the signed message, checked against the bundle
        // identity key.
        if (!verifySignature(bundle.signed_prekey.signature.hex(64), signedPreKey, identity)) {
            throw IllegalStateException("Signed pre-key verification failed")
        }
        // A missing one-time pre-key gives null, but one that is present and malformed throws.
        return VerifiedBundle(identity, signedPreKey, bundle.one_time_prekey?.let { it.public_key.hex(32) })
    }

    private fun String?.hex(bytes: Int): ByteArray {
        val value = this ?: throw IllegalStateException("Malformed encryption key or signature")
        // The length must be exactly twice the byte count.
        if (value.length != bytes * 2 || !value.all { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }) {
            throw IllegalStateException("Malformed encryption key or signature")
        }
        // For "0aFF" with 2 bytes this gives 0x0a and 0xFF; 255 becomes -1 as a byte.
        return ByteArray(bytes) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    data class VerifiedBundle(
        val identity: ByteArray,
        val signedPreKey: ByteArray,
        val oneTimePreKey: ByteArray?
    )
}
