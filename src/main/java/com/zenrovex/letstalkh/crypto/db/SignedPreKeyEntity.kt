/*
 * Holds one local signed prekey row keyed by keyId, with the key pair and signature stored as
 * bytes. Equality looks only at keyId, and the hash is the id itself.
 */
package com.zenrovex.letstalkh.crypto.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_signed_prekey")
data class SignedPreKeyEntity(
    @PrimaryKey val keyId: Int,
    val publicKey: ByteArray,
    val privateKey: ByteArray,
    val signature: ByteArray,
    val createdAt: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignedPreKeyEntity) return false
        return keyId == other.keyId
    }

    override fun hashCode(): Int = keyId
}
