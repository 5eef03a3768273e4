/*
 * Runs X3DH and the double ratchet between in-process users, and has a group sender-key message
 * read as a second member would read it. Each User holds an identity key pair converted from
 * Ed25519 to X25519, a signed pre-key and one one-time pre-key with id 7. startSessionWith runs
 * the initiator side and stores an X3DH header on the session, and receive builds a responder
 * session from a packet's header when it has none. After every send and every saved receive the
 * session goes through RatchetState's serialized form, so the tests also cover what survives
 * storage.
 */
package com.zenrovex.letstalkh.crypto

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.ratchet.EncryptedPacket
import com.zenrovex.letstalkh.crypto.ratchet.MissingRatchetSession
import com.zenrovex.letstalkh.crypto.ratchet.RatchetAuthenticationException
import com.zenrovex.letstalkh.crypto.ratchet.RatchetGapException
import com.zenrovex.letstalkh.crypto.ratchet.RatchetReplayException
import com.zenrovex.letstalkh.crypto.ratchet.RatchetState
import com.zenrovex.letstalkh.crypto.ratchet.X3DHHeader
import com.zenrovex.letstalkh.crypto.ratchet.receive
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.di.DatabaseModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two users agree keys with X3DH and talk through the double ratchet; a group member's sender key is read by another. */
@RunWith(RobolectricTestRunner::class)
class EndToEndSessionTest {
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private val x3dh = X3DHKeyAgreement(sodium)
    private val ratchet = DoubleRatchet(sodium)

    /** With [preKeys], the pre-keys are made, sealed with the keystore and stored as the app does, then read back. */
    private inner class User(preKeys: PreKeyGenerator? = null) {
        // An Ed25519 signing pair; its public key in hex is the identity other users see in X3DH
        // headers.
        private val signing = sodium.cryptoSignKeypair()
        val identityHex: String = sodium.toHexStr(signing.publicKey.asBytes)
        // The same identity converted to X25519, which is the form the key agreement uses.
        val identity = DhKeyPair(x3dh.ed25519PkToX25519(signing.publicKey.asBytes), x3dh.ed25519SkToX25519(signing.secretKey.asBytes))
        // Without a generator, both pre-keys are fresh in-memory box pairs; with one, the signed
        // pre-key gets id 1, is signed with the identity's secret key, stored, and read back
        // decrypted, so the session uses exactly what storage returns.
        val signedPreKey: DhKeyPair = if (preKeys == null) DhKeyPair.fromSodiumKeyPair(sodium.cryptoBoxKeypair()) else runBlocking {
            preKeys.generateSignedPreKey(1, signing.secretKey.asBytes)
            preKeys.getAndDecryptSignedPreKey()!!
        }
        // The id 7 here must match the id passed to initiate and the id checked in receive.
        val oneTimePreKey: DhKeyPair = if (preKeys == null) DhKeyPair.fromSodiumKeyPair(sodium.cryptoBoxKeypair()) else runBlocking {
            preKeys.generateOneTimePreKeys(startKeyId = 7, count = 1)
            preKeys.getAndDecryptOneTimePreKey(7)!!
        }
        // Null until startSessionWith runs or the first received packet builds a responder
        // session.
        var session: RatchetState? = null

        /** As the app stores it: the session goes through RatchetState's serialized form. */
        fun receive(packet: EncryptedPacket): String = runBlocking {
            // The lambda runs only when no session exists: it takes the sender's identity from the
            // packet's X3DH header, converts it to X25519, and derives the root key on the
            // responder side.
            val incoming = ratchet.receive(session, packet, identityHex) { header ->
                val peer = x3dh.ed25519PkToX25519(sodium.toBinary(header.senderIdentityKeyHex))
                // The one-time key joins the agreement only when the header names id 7; otherwise
                // respond gets null.
                val root = x3dh.respond(identity, signedPreKey, oneTimePreKey.takeIf { header.usedOneTimePreKeyId == 7 },
                    peer, sodium.toBinary(header.ephemeralPublicKeyHex))
                ratchet.initResponder(root, signedPreKey)
            }
            // The new state is kept only when receive sets save, so a refused packet leaves the
            // stored session as it was.
            if (incoming.save) session = RatchetState.deserialize(incoming.state.serialize())
            String(incoming.plaintext)
        }

        fun send(text: String): EncryptedPacket {
            // The !! throws before any session exists, so a user must start one or receive a
            // packet first.
            val (next, packet) = ratchet.encrypt(session!!, text.toByteArray())
            session = RatchetState.deserialize(next.serialize())
            return packet
        }

        fun startSessionWith(peer: User) {
            // The one-time key id 7 goes into the result and on into the header, which is where
            // the responder reads it.
            val result = x3dh.initiate(identity, peer.identity.publicKey, peer.signedPreKey.publicKey, peer.oneTimePreKey.publicKey, 7)
            // Until the peer replies, every packet from this session carries the header, which
            // lets the peer build its responder session.
            session = ratchet.initInitiator(result.rootKey, peer.signedPreKey.publicKey).copy(pendingX3dhHeader =
                X3DHHeader(identityHex, sodium.toHexStr(result.ephemeralPublicKey), result.usedOneTimePreKeyId))
            result.destroy() // the ratchet keeps its own copies
        }
    }

    @Test
    fun messagesCrossInOrderAndOutOfOrder() {
        val holder = DatabaseModule.provideDatabaseHolder(RuntimeEnvironment.getApplication())
        holder.initialize(ByteArray(32) { 5 })
        val alice = User()
        val bob = try {
            // The pre-keys are generated, stored and read back while the holder is open; once the
            // User exists they are only used in memory, so the holder can be destroyed.
            User(PreKeyGenerator(sodium, KeyStoreManager().apply { generateMasterKeyIfNeeded() }, holder)) // as at sign-up
        } finally {
            holder.destroy()
        }
        alice.startSessionWith(bob)
        assertEquals("hi bob", bob.receive(alice.send("hi bob")))
        val second = alice.send("second")
        val third = alice.send("third")
        // The third message arrives before the second, so bob skips one message number and keeps
        // that key.
        assertEquals("third", bob.receive(third))
        assertEquals("hello alice", alice.receive(bob.send("hello alice")))
        // The second message still decrypts after bob has taken a new ratchet step for his reply.
        assertEquals("second", bob.receive(second)) // its key was kept across bob's ratchet step
        assertEquals("and again", bob.receive(alice.send("and again")))
    }

    @Test
    fun replayedForgedOrUnknownPacketsAreRefused() {
        val alice = User()
        val bob = User()
        alice.startSessionWith(bob)
        val first = alice.send("first")
        bob.receive(first)
        val second = alice.send("second")
        bob.receive(second)
        assertThrows(RatchetReplayException::class.java) { bob.receive(second) }
        // Replaying the very first packet fails too, even though it carries the X3DH header that
        // could otherwise start a new session.
        assertThrows(RatchetReplayException::class.java) { bob.receive(first) } // its X3DH bootstrap was recorded
        alice.receive(bob.send("ok")) // alice's packets stop carrying the X3DH header
        // The first hex byte of the ciphertext is set to "00", or to "01" when it already starts
        // with "00", so the ciphertext always changes.
        val forged = alice.send("pay 10").let { it.copy(ciphertext = it.ciphertext.replaceRange(0, 2, if (it.ciphertext.startsWith("00")) "01" else "00")) }
        assertThrows(RatchetAuthenticationException::class.java) { bob.receive(forged) }
        // The message number is pushed 5000 ahead; bob refuses to skip that many keys and throws
        // RatchetGapException.
        val far = alice.send("x").let { it.copy(header = it.header.copy(messageNumber = it.header.messageNumber + 5000, x3dhHeader = null)) }
        assertThrows(RatchetGapException::class.java) { bob.receive(far) }
        // A brand-new user has no session, and with the header stripped it cannot build one, so it
        // throws MissingRatchetSession.
        assertThrows(MissingRatchetSession::class.java) { User().receive(alice.send("y").let { it.copy(header = it.header.copy(x3dhHeader = null)) }) }
    }

    @Test
    fun groupMemberReadsASenderKeyMessage() = runBlocking<Unit> {
        val holder = DatabaseModule.provideDatabaseHolder(RuntimeEnvironment.getApplication())
        holder.initialize(ByteArray(32) { 3 })
        try {
            val distribution = SenderKeyDistribution(sodium)
            val protocol = SenderKeyProtocol(sodium)
            // Rotation stores our own active key for g1 and returns the distribution other members
            // would receive.
            val sent = GroupKeyRotationManager(sodium, holder, distribution).rotateSenderKey("g1", "alice")
            val ownKey = holder.groupSenderKeyDao().getOurActiveKey("g1")!!
            // Encrypts with the stored chain key, index and signing key; the second result is
            // ignored.
            val (envelope, _) = protocol.encrypt("hello group".toByteArray(), ownKey.chainKey, ownKey.currentIndex, ownKey.signingPrivateKey!!)

            // A serialize and deserialize round trip, matching what travels to another member.
            val received = distribution.deserialize(distribution.serialize(sent)) // what another member gets
            // One derivation from the distributed chain key must give the key the message was
            // encrypted with, or the decrypt below fails.
            val messageKey = protocol.deriveMessageKey(sodium.toBinary(received.chainKeyHex))
            assertEquals("hello group", String(protocol.decrypt(envelope, messageKey, sodium.toBinary(received.signingPublicKeyHex))))
            // Changing byte 20 of the ciphertext must make decrypt throw SecurityException.
            val tampered = envelope.copy(ciphertext = envelope.ciphertext.copyOf().also { it[20] = (it[20] + 1).toByte() })
            assertThrows(SecurityException::class.java) { protocol.decrypt(tampered, messageKey, sodium.toBinary(received.signingPublicKeyHex)) }
        } finally {
            holder.destroy()
        }
    }
}
