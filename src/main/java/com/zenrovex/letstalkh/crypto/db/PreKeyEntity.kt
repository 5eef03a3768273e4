package com.zenrovex.letstalkh.crypto.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_prekeys")
data class PreKeyEntity(
    @PrimaryKey val keyId: Int,
    val publicKey: ByteArray,
    val privateKey: ByteArray,
    val isUsed: Boolean = false
) { // Identity is the key id alone; key bytes and the used flag are not compared.
    override fun equals(other: Any?): Boolean {
        if(this === other)return true
        if(other !is PreKeyEntity) return false
        return keyId == other.keyId
}
    /**
     * This matches equals: sets and maps treat entities with the same keyId as one.
     */
    override fun hashCode(): Int = keyId
}
