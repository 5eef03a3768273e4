package com.zenrovex.letstalkh.crypto.group

/**
 * Distributes a Sender Key to a group member.
 */
data class SenderKeyDistributionMessage(
    val groupId: String,
    val senderId: String,
    val chainKeyHex: String,
    val chainIndex: Int = 0,
    val signingPublicKeyHex: String
)
