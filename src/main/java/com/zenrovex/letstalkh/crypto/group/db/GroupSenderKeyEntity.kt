package com.zenrovex.letstalkh.crypto.group.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One sender-key chain of a group member (or our own, with its private signing key). An id of 0
 * lets SQLite assign the next row id.
 */
@Entity(tableName = "group_sender_keys")
data class GroupSenderKeyEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val groupId: String,
    val senderId: String,
    val chainKey: ByteArray,
    val currentIndex: Int,
    val signingPublicKey: ByteArray,
    val signingPrivateKey: ByteArray? = null,
    val isOwnKey: Boolean,
    val createdAt: Long,
)
