/*
 * Creates a fresh own sender key for a group, stores it, and returns a distribution message for
 * it; it can also wipe a group's sender keys and skipped message keys. Both methods switch to the
 * IO dispatcher before they reach the DAOs. rotateSenderKey gets new key material from
 * SenderKeyDistribution and saves it. It then builds the message from that same chain key and
 * public key, so the stored key and the outgoing message match.
 */
package com.zenrovex.letstalkh.crypto.group

import android.util.Log
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyEntity
import com.zenrovex.letstalkh.di.DatabaseHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages rotation of Sender Keys for groups.
 */
class GroupKeyRotationManager(
    private val lazySodium: LazySodiumAndroid,
    private val databaseHolder: DatabaseHolder,
    private val senderKeyDistribution: SenderKeyDistribution
) {
    suspend fun rotateSenderKey(groupId: String, ourUserId: String): SenderKeyDistributionMessage = withContext(Dispatchers.IO) {
        val senderKeyDao = databaseHolder.groupSenderKeyDao()

        val (chainKey, signingKP) = senderKeyDistribution.generateSenderKey()
        // currentIndex 0 matches the chainIndex of 0 that createDistributionMessage sets, so
        // receivers start the chain at the same step as the stored key.
        val entity = GroupSenderKeyEntity(
            groupId = groupId,
            senderId = ourUserId,
            chainKey = chainKey,
            currentIndex = 0,
            signingPublicKey = signingKP.publicKey.asBytes,
            signingPrivateKey = signingKP.secretKey.asBytes,
            isOwnKey = true,
            createdAt = System.currentTimeMillis()
        )
        senderKeyDao.insert(entity)
        Log.d(TAG, "Rotated sender key for group $groupId")

        // Only the public signing key goes into the message, while the private half stays in the
        // stored entity.
        senderKeyDistribution.createDistributionMessage(groupId, ourUserId, chainKey, signingKP.publicKey.asBytes)
    }

    /**
     * Wipes all Sender Key material for a group.
     */
    suspend fun clearGroupKeys(groupId: String) = withContext(Dispatchers.IO) {
        val senderKeyDao = databaseHolder.groupSenderKeyDao()
        val skippedKeyDao = databaseHolder.skippedGroupMessageKeyDao()

        senderKeyDao.deleteGroupKeys(groupId)
        skippedKeyDao.deleteGroupKeys(groupId)
        Log.d(TAG, "Cleared all Sender Key material for group $groupId")
    }

    companion object {
        private const val TAG = "GroupKeyRotationManager"
    }
}
