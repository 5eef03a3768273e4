package com.zenrovex.letstalkh.crypto.prekeys

import android.util.Log
import com.goterl.lazysodium.LazySodiumAndroid
import com.zenrovex.letstalkh.crypto.db.PreKeyEntity
import com.zenrovex.letstalkh.crypto.db.SignedPreKeyEntity
import com.zenrovex.letstalkh.crypto.ratchet.DhKeyPair
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.KeyStoreManager

class PreKeyGenerator(
    private val lazySodium: LazySodiumAndroid,
    private val keyStoreManager: KeyStoreManager,
    private val databaseHolder: DatabaseHolder
) {
    private val preKeyDao get() = databaseHolder.preKeyDao()

    suspend fun generateSignedPreKey(keyId: Int, ourIdentitySecretKeyEd25519: ByteArray): SignedPreKeyEntity {
        // Only 64- or 32-byte keys pass; any other size throws before a key pair is generated.
        if (ourIdentitySecretKeyEd25519.size != 64 && ourIdentitySecretKeyEd25519.size != 32) {
            throw IllegalArgumentException("Identity secret key for signing must be 64 or 32 bytes")
        }

        // 1. Generar un nuevo par de llaves X25519 para el Signed Pre-Key
        val rawKeyPair = lazySodium.cryptoBoxKeypair()!!
        val spkKeyPair = DhKeyPair.fromSodiumKeyPair(rawKeyPair)

        // The finally block destroys the pair on every exit, including a failed signature,
        // encryption or insert.
        try {
            // 2. Firmar la clave pública del Signed Pre-Key con nuestra llave de identidad Ed25519
            val signature = ByteArray(64)
            // The 64-byte detached signature covers only the public key bytes, not the key ID or
            // the timestamp.
            val signingKey = if (ourIdentitySecretKeyEd25519.size == 32) {
                ByteArray(64).also { sk ->
                    if (!lazySodium.cryptoSignSeedKeypair(ByteArray(32), sk, ourIdentitySecretKeyEd25519)) {
                        throw IllegalStateException("Failed to expand identity seed")
                    }
                }
            } else ourIdentitySecretKeyEd25519
            val signSuccess = lazySodium.cryptoSignDetached(
                signature,
                spkKeyPair.publicKey,
                spkKeyPair.publicKey.size.toLong(),
                signingKey
            )
            if (signingKey !== ourIdentitySecretKeyEd25519) signingKey.fill(0)

            if (!signSuccess) {
                throw IllegalStateException("Failed to sign Signed Pre-Key with identity key")
            }

            // 3. Encriptar la clave privada del Signed Pre-Key (nonce + ciphertext en un solo byte array)
            val packedPrivateKey = PrivateKeyVault.encrypt(keyStoreManager, spkKeyPair.privateKey)

            // 4. Crear la entidad y guardarla en la base de datos local
            val signedPreKeyEntity = SignedPreKeyEntity(
                keyId = keyId,
                publicKey = spkKeyPair.publicKey.clone(),
                privateKey = packedPrivateKey,
                signature = signature,
                createdAt = System.currentTimeMillis()
            )

            // The entity is stored before it is returned; if the insert throws, the caller gets
            // nothing.
            preKeyDao.insertSignedPreKey(signedPreKeyEntity)

            Log.d(TAG, "Generated and saved Signed Pre-Key ID: $keyId")
            return signedPreKeyEntity

        } finally {
            // 5. Destruir o limpiar los materiales sensibles de la memoria RAM
            spkKeyPair.destroy()
        }
    }

    /**
     * Genera un lote de llaves de un solo uso (One-Time Pre-Keys).
     */
    suspend fun generateOneTimePreKeys(startKeyId: Int = 1, count: Int = BATCH_SIZE): List<PreKeyEntity> {
        val preKeys = mutableListOf<PreKeyEntity>()

        // IDs run consecutively: startKeyId 1 and count 100 give IDs 1 to 100. A count of 0 yields
        // an empty list.
        for (i in 0 until count) {
            val currentId = startKeyId + i
            val rawKeyPair = lazySodium.cryptoBoxKeypair()!!
            val otpKeyPair = DhKeyPair.fromSodiumKeyPair(rawKeyPair)

            try {
                // Encriptar llave privada temporal
                val packedPrivkey = PrivateKeyVault.encrypt(keyStoreManager, otpKeyPair.privateKey)

                preKeys.add(
                    PreKeyEntity(
                        keyId = currentId,
                        publicKey = otpKeyPair.publicKey.clone(),
                        privateKey = packedPrivkey,
                        isUsed = false
                    )
                )
            } finally {
                otpKeyPair.destroy()
            }
        }

        // There is one insert after the loop, so if any encryption throws, no key from this batch
        // is stored.
        preKeyDao.insertPreKeys(preKeys)

        Log.d(TAG, " Generated and stored $count One-Time Pre-Keys (IDs $startKeyId to ${startKeyId + count - 1})")
        return preKeys
    }

    /***
     * Recupera y desencripta una llave de un solo uso de la base de datos local.
     */
    suspend fun getAndDecryptOneTimePreKey(keyId: Int): DhKeyPair? {
        // Returns null for an unknown ID; isUsed is not checked here.
        val entity = preKeyDao.getPreKey(keyId) ?: return null

        // Desencriptamos usando KeyStoreManager usando el prefijo/sufijo que pusimos
        val decryptedPrivateKey = PrivateKeyVault.decrypt(keyStoreManager, entity.privateKey)

        // The returned pair holds the decrypted private key; the caller is responsible for
        // destroying it.
        return DhKeyPair(
            publicKey = entity.publicKey.clone(),
            privateKey = decryptedPrivateKey
        )
    }

    /**
     * Recupera y desencripta la Signed Pre-Key activa de nuestra base de datos local.
     */
    suspend fun getAndDecryptSignedPreKey(): DhKeyPair? {
        val entity = preKeyDao.getActiveSignedPreKey() ?: return null

        val decryptedPrivateKey = PrivateKeyVault.decrypt(keyStoreManager, entity.privateKey)

        return DhKeyPair(
            publicKey = entity.publicKey.clone(),
            privateKey = decryptedPrivateKey
        )
    }

    companion object {
        private const val TAG = "PreKeyGenerator"
        const val BATCH_SIZE = 100
    }
}
