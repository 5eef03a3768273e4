package com.zenrovex.letstalkh.crypto.group

import com.google.gson.Gson
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.utils.KeyPair
import java.security.SecureRandom

/**
 * Generates Sender Keys for group conversations and builds, serializes and
 * parses SenderKeyDistributionMessages.
 */
class SenderKeyDistribution(private val lazySodium: LazySodiumAndroid) {

    private val random = SecureRandom()
    private val gson = Gson()

    /**
     * Generates a fresh Sender Key chain key and Ed25519 signing keypair.
     *
     * @return (chainKey, signingKeyPair)
     */
    fun generateSenderKey(): Pair<ByteArray, KeyPair> {
        val chainKey = ByteArray(32)
        random.nextBytes(chainKey)
        
        val signingKeyPair = lazySodium.cryptoSignKeypair()
        
        return chainKey to signingKeyPair
    }

    /**
     * Creates a SenderKeyDistributionMessage starting at chain index 0.
     */
    fun createDistributionMessage(
        groupId: String,
        senderId: String,
        chainKey: ByteArray,
        signingPublicKey: ByteArray
    ): SenderKeyDistributionMessage {
        // Keys are hex-encoded, so a 32-byte chain key becomes 64 characters. Index 0 matches the
        // fresh entity that rotateSenderKey stores.
        return SenderKeyDistributionMessage(
            groupId = groupId,
            senderId = senderId,
            chainKeyHex = lazySodium.toHexStr(chainKey),
            chainIndex = 0,
            signingPublicKeyHex = lazySodium.toHexStr(signingPublicKey)
        )
    }

    /**
     * Serializes a SenderKeyDistributionMessage to JSON.
     */
    fun serialize(skdm: SenderKeyDistributionMessage): String = gson.toJson(skdm)
    /**
     * Gson fills fields without calling the constructor, so fields missing from the JSON come back
     * null despite their non-null types. Nothing checks for this here.
     */
    fun deserialize(json: String): SenderKeyDistributionMessage = gson.fromJson(json, SenderKeyDistributionMessage::class.java)
}
