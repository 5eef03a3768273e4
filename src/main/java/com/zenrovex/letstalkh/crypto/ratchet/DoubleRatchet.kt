package com.zenrovex.letstalkh.crypto.ratchet

import com.goterl.lazysodium.LazySodiumAndroid
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The double ratchet over X25519 (libsodium): a DH ratchet step whenever the peer's ratchet key
 * changes, and symmetric chains that give one message key per message. Each message key expands
 * (MessageKeys) into an XSalsa20-Poly1305 key and nonce and an HMAC-SHA256 key that binds the
 * header to the ciphertext. Keys of messages that arrive out of order are kept in the state until
 * their message comes. The state is never changed in place: every call returns a new one, so a
 * failure leaves the caller's state as it was. Keys handed in are copied.
 */
class DoubleRatchet(private val lazySodium: LazySodiumAndroid) {

    companion object {
        /** How far ahead of the receiving chain a message may be, and how many skipped keys are kept. */
        private const val MAX_SKIP = 1000
        private const val HMAC_ALGO = "HmacSHA256"
        private val ROOT_INFO = "letstalkh_ratchet_root_v1".toByteArray(Charsets.UTF_8)
    }

    /** The side that knows the peer's ratchet key (e.g. its signed pre-key) and sends first. */
    fun initInitiator(rootKey: ByteArray, remoteRatchetPublicKey: ByteArray): RatchetState {
        val ours = DhKeyPair.fromSodiumKeyPair(lazySodium.cryptoBoxKeypair())
        val (root, sendChain) = kdfRoot(rootKey, dh(ours, remoteRatchetPublicKey))
        return RatchetState(
            rootKey = root,
            sendChainKey = sendChain,
            recvChainKey = null,
            sendRatchetKeyPair = ours,
            recvRatchetPublicKey = remoteRatchetPublicKey.copyOf()
        )
    }

    /** The side whose ratchet key the initiator used; it can send once the first message came. */
    fun initResponder(rootKey: ByteArray, ourRatchetKeyPair: DhKeyPair): RatchetState =
        RatchetState(
            rootKey = rootKey.copyOf(),
            sendChainKey = null,
            recvChainKey = null,
            sendRatchetKeyPair = DhKeyPair(ourRatchetKeyPair.publicKey.copyOf(), ourRatchetKeyPair.privateKey.copyOf()),
            recvRatchetPublicKey = null
        )

    fun encrypt(state: RatchetState, plaintext: ByteArray): Pair<RatchetState, EncryptedPacket> {
        val chainKey = checkNotNull(state.sendChainKey) { "This session can send only after the peer's first message" }
        val ours = checkNotNull(state.sendRatchetKeyPair) { "This session has no ratchet key" }
        val header = EncryptedPacket.Header(
            lazySodium.toHexStr(ours.publicKey),
            state.previousSendCount,
            state.sendMessageNumber,
            state.pendingX3dhHeader
        )
        val messageKey = chainStep(chainKey, 1)
        val packet = try {
            seal(messageKey, header, plaintext)
        } finally {
            messageKey.fill(0)
        }
        return state.copy(sendChainKey = chainStep(chainKey, 2), sendMessageNumber = state.sendMessageNumber + 1) to packet
    }

    /**
     * Throws RatchetAuthenticationException when the packet does not authenticate under this
     * session, RatchetGapException when it is too far ahead, RatchetReplayException when its message
     * key was already used.
     */
    fun decrypt(state: RatchetState, packet: EncryptedPacket): Pair<RatchetState, ByteArray> {
        val header = packet.header
        val skipped = skippedKeys(state)
        val skippedId = skippedId(header.ratchetPublicKey, header.messageNumber)
        skipped[skippedId]?.let { messageKey ->
            val plaintext = open(messageKey, packet)
            return state.copy(skippedMessageKeys = skipped - skippedId, pendingX3dhHeader = null) to plaintext
        }
        val theirKey = try {
            lazySodium.toBinary(header.ratchetPublicKey).also { require(it.size == 32) }
        } catch (e: RuntimeException) {
            throw RatchetAuthenticationException(e)
        }
        var next = state
        if (state.recvRatchetPublicKey?.contentEquals(theirKey) != true) {
            next = skip(next, header.previousChainLength)
            next = ratchetStep(next, theirKey)
        }
        if (header.messageNumber < next.recvMessageNumber) throw RatchetReplayException()
        next = skip(next, header.messageNumber)
        val chainKey = checkNotNull(next.recvChainKey)
        val messageKey = chainStep(chainKey, 1)
        val plaintext = try {
            open(messageKey, packet)
        } finally {
            messageKey.fill(0)
        }
        return next.copy(
            recvChainKey = chainStep(chainKey, 2),
            recvMessageNumber = header.messageNumber + 1,
            pendingX3dhHeader = null
        ) to plaintext
    }

    /** A new receiving chain from the peer's new ratchet key, then a new sending chain from a fresh key of ours. */
    private fun ratchetStep(state: RatchetState, theirKey: ByteArray): RatchetState {
        val ours = checkNotNull(state.sendRatchetKeyPair) { "This session has no ratchet key" }
        val (receivingRoot, receivingChain) = kdfRoot(state.rootKey, dh(ours, theirKey))
        val next = DhKeyPair.fromSodiumKeyPair(lazySodium.cryptoBoxKeypair())
        val (root, sendingChain) = kdfRoot(receivingRoot, dh(next, theirKey))
        receivingRoot.fill(0)
        return state.copy(
            rootKey = root,
            sendChainKey = sendingChain,
            recvChainKey = receivingChain,
            sendRatchetKeyPair = next,
            recvRatchetPublicKey = theirKey,
            sendMessageNumber = 0,
            recvMessageNumber = 0,
            previousSendCount = state.sendMessageNumber
        )
    }

    /** Keeps the keys of the receiving chain's messages before [until], whose messages have not come yet. */
    private fun skip(state: RatchetState, until: Int): RatchetState {
        var chainKey = state.recvChainKey ?: return state
        val theirKey = state.recvRatchetPublicKey ?: return state
        if (until - state.recvMessageNumber > MAX_SKIP) throw RatchetGapException()
        if (until <= state.recvMessageNumber) return state
        val keys = LinkedHashMap(skippedKeys(state))
        val theirKeyHex = lazySodium.toHexStr(theirKey)
        for (number in state.recvMessageNumber until until) {
            keys[skippedId(theirKeyHex, number)] = chainStep(chainKey, 1)
            chainKey = chainStep(chainKey, 2)
        }
        while (keys.size > MAX_SKIP) keys.remove(keys.keys.first())
        return state.copy(recvChainKey = chainKey, recvMessageNumber = until, skippedMessageKeys = keys)
    }

    // Gson leaves fields that the stored JSON lacks null, whatever their declared type.
    @Suppress("USELESS_ELVIS")
    private fun skippedKeys(state: RatchetState): Map<String, ByteArray> = state.skippedMessageKeys ?: emptyMap()

    private fun skippedId(ratchetPublicKeyHex: String, messageNumber: Int) = "${ratchetPublicKeyHex.lowercase()}:$messageNumber"

    private fun seal(messageKey: ByteArray, header: EncryptedPacket.Header, plaintext: ByteArray): EncryptedPacket {
        val keys = MessageKeys.derive(messageKey)
        try {
            val ciphertext = ByteArray(plaintext.size + 16)
            check(lazySodium.cryptoSecretBoxEasy(ciphertext, plaintext, plaintext.size.toLong(), keys.nonce, keys.encryptionKey)) {
                "Message encryption failed"
            }
            return EncryptedPacket(header, lazySodium.toHexStr(ciphertext), lazySodium.toHexStr(mac(keys, header, ciphertext)))
        } finally {
            keys.destroy()
        }
    }

    private fun open(messageKey: ByteArray, packet: EncryptedPacket): ByteArray {
        val keys = MessageKeys.derive(messageKey)
        try {
            val ciphertext = lazySodium.toBinary(packet.ciphertext)
            if (ciphertext.size < 16 || !MessageDigest.isEqual(mac(keys, packet.header, ciphertext), lazySodium.toBinary(packet.mac))) {
                throw SecurityException("The packet's MAC does not match")
            }
            val plaintext = ByteArray(ciphertext.size - 16)
            if (!lazySodium.cryptoSecretBoxOpenEasy(plaintext, ciphertext, ciphertext.size.toLong(), keys.nonce, keys.encryptionKey)) {
                throw SecurityException("The packet did not decrypt")
            }
            return plaintext
        } catch (e: RuntimeException) {
            throw RatchetAuthenticationException(e)
        } finally {
            keys.destroy()
        }
    }

    private fun mac(keys: DerivedMessageKeys, header: EncryptedPacket.Header, ciphertext: ByteArray): ByteArray {
        val x3dh = header.x3dhHeader
        val headerText = listOf(
            header.ratchetPublicKey, header.previousChainLength, header.messageNumber,
            x3dh?.senderIdentityKeyHex, x3dh?.ephemeralPublicKeyHex, x3dh?.usedOneTimePreKeyId
        ).joinToString("\n")
        return Mac.getInstance(HMAC_ALGO).run {
            init(SecretKeySpec(keys.authenticationKey, HMAC_ALGO))
            update(headerText.toByteArray(Charsets.UTF_8))
            doFinal(ciphertext)
        }
    }

    private fun dh(ours: DhKeyPair, theirPublicKey: ByteArray): ByteArray {
        require(theirPublicKey.size == 32) { "X25519 public key must be 32 bytes" }
        val shared = ByteArray(32)
        check(lazySodium.cryptoScalarMult(shared, ours.privateKey, theirPublicKey)) { "X25519 Diffie-Hellman failed" }
        return shared
    }

    /** HKDF-SHA256 with the root key as salt and the DH output as input: a new root key and a chain key. */
    private fun kdfRoot(rootKey: ByteArray, dhOutput: ByteArray): Pair<ByteArray, ByteArray> {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(rootKey, HMAC_ALGO))
        val prk = mac.doFinal(dhOutput)
        dhOutput.fill(0)
        mac.init(SecretKeySpec(prk, HMAC_ALGO))
        val first = mac.doFinal(ROOT_INFO + 1)
        mac.update(first)
        val second = mac.doFinal(ROOT_INFO + 2)
        prk.fill(0)
        return first to second
    }

    /** The chain's message key (1) or next chain key (2). */
    private fun chainStep(chainKey: ByteArray, step: Byte): ByteArray =
        Mac.getInstance(HMAC_ALGO).run {
            init(SecretKeySpec(chainKey, HMAC_ALGO))
            doFinal(byteArrayOf(step))
        }
}
