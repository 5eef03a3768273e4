package com.zenrovex.letstalkh.crypto

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.Sign
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group member's new sender key travels to the others in a distribution message they can check. */
@RunWith(RobolectricTestRunner::class)
class SenderKeyDistributionTest {
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private val distribution = SenderKeyDistribution(sodium)

    @Test
    fun distributedSenderKeyArrivesWhole() {
        val (chainKey, signing) = distribution.generateSenderKey()
        val sent = distribution.createDistributionMessage("g1", "LT123456", chainKey, signing.publicKey.asBytes)
        val received = distribution.deserialize(distribution.serialize(sent))

        assertEquals(sent, received)
        assertEquals(0, received.chainIndex)
        assertEquals(sodium.toHexStr(chainKey), received.chainKeyHex)
        val message = "hello group".toByteArray()
        val signature = ByteArray(Sign.BYTES)
        assertTrue(sodium.cryptoSignDetached(signature, message, message.size.toLong(), signing.secretKey.asBytes))
        assertTrue(sodium.cryptoSignVerifyDetached(signature, message, message.size, sodium.toBinary(received.signingPublicKeyHex)))
    }
}
