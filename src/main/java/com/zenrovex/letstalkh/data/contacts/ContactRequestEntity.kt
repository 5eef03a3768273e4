/*
 * Room row for one contact request between a sender pin and a receiver pin. Status defaults to
 * PENDING, and it also stores cached display data about the peer.
 */
package com.zenrovex.letstalkh.data.contacts

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_requests")
data class ContactRequestEntity(
    @PrimaryKey val id: Int,
    val senderPin: String,
    val receiverPin: String,
    val message: String = "",
    val status: String = "PENDING",
    // Peer display data
    val peerDisplayName: String = "",
    val peerInitials: String = "",
    val peerProfilePicUrl: String = "",
    val peerProfilePicPrivacy: String = "contacts_only",
    val peerUserId: String = "",
    val peerPublicKeyHex: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
