/*
 * Stores one ratchet session row per peerId, with the state and the identity key kept as raw
 * bytes. Equality and hashing use only peerId, so sessions with different state still compare
 * equal.
 */
package com.zenrovex.letstalkh.crypto.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ratchet_sessions")
data class SessionEntity(
    @PrimaryKey val peerId: String,
    val ratchetState: ByteArray,
    val identityKeyPublic: ByteArray,
    val createdAt: Long,
    val lastMessageAt: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionEntity) return false
        return peerId == other.peerId
    }

    override fun hashCode(): Int = peerId.hashCode()
}
