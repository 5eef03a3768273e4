package com.zenrovex.letstalkh.data.contacts

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved contact, keyed by [pin].
 *
 * Holds the contact's user id, public key (hex), display name, profile picture URL,
 * initials for the UI and the time it was added.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val pin: String,
    val userId: String,
    val publicKeyHex: String,
    val displayName: String,
    val profilePicUrl: String = "",
    val initials: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
