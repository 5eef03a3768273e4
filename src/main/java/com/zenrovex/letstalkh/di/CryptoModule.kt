/*
 * Wires the end-to-end encryption stack as singletons. One libsodium binding is created first and
 * handed to X3DH key agreement, the Double Ratchet, prekey generation and upload, and the group
 * sender-key classes. KeyStoreManager and SecurePreferences together back PIN key derivation.
 * Components that persist keys receive the DatabaseHolder rather than a DAO, because its database
 * exists only after DatabaseHolder.initialize has run with the session password.
 */
package com.zenrovex.letstalkh.di

import android.content.Context
import android.util.Log
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt module providing cryptography-related dependencies.
 */
@Module
@InstallIn(SingletonComponent::class)
object CryptoModule {

    private const val TAG = "CryptoModule"

    @Provides
    @Singleton
    fun provideLazySodium(): LazySodiumAndroid {
        // Any Exception from creating the native binding is logged with its stack trace and
        // rethrown. Injecting anything that depends on LazySodium then fails with that same error.
        return try {
            LazySodiumAndroid(SodiumAndroid()).also {
                Log.d(TAG, "LazySodium (libsodium JNI) initialized successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "LazySodium init failed: ${e.message}", e)
            throw e
        }
    }

    @Provides
    @Singleton
    fun provideKeyStoreManager(): KeyStoreManager {
        return KeyStoreManager()
    }

    @Provides
    @Singleton
    fun provideSecurePreferences(
        @ApplicationContext context: Context
    ): SecurePreferences {
        return SecurePreferences(context)
    }

    @Provides
    @Singleton
    fun providePinKeyDerivation(
        securePreferences: SecurePreferences,
        keyStoreManager: KeyStoreManager
    ): PinKeyDerivation {
        // PinKeyDerivation receives the same SecurePreferences and KeyStoreManager singletons that
        // the other providers in this module use.
        return PinKeyDerivation(securePreferences, keyStoreManager)
    }

    @Provides
    @Singleton
    fun provideX3DHKeyAgreement(
        lazySodium: LazySodiumAndroid
    ): X3DHKeyAgreement {
        return X3DHKeyAgreement(lazySodium)
    }

    @Provides
    @Singleton
    fun provideDoubleRatchet(
        lazySodium: LazySodiumAndroid
    ): DoubleRatchet {
        return DoubleRatchet(lazySodium)
    }

    @Provides
    @Singleton
    fun providePreKeyGenerator(
        lazySodium: LazySodiumAndroid,
        keyStoreManager: KeyStoreManager,
        databaseHolder: DatabaseHolder
    ): PreKeyGenerator {
        // Passing the holder lets this singleton be created before the user authenticates. Any DAO
        // call through it before initialize throws IllegalStateException.
        return PreKeyGenerator(lazySodium, keyStoreManager, databaseHolder)
    }

    @Provides
    @Singleton
    fun providePreKeyUploader(
        api: LetsTalkhApi,
        preKeyGenerator: PreKeyGenerator,
        databaseHolder: DatabaseHolder,
        lazySodium: LazySodiumAndroid
    ): PreKeyUploader {
        // The uploader shares the PreKeyGenerator singleton, so uploading and generation work from
        // one generator instance.
        return PreKeyUploader(api, preKeyGenerator, databaseHolder, lazySodium)
    }

    // ===== GROUP CRYPTO =====

    @Provides
    @Singleton
    fun provideSenderKeyDistribution(
        lazySodium: LazySodiumAndroid
    ): SenderKeyDistribution {
        // Sender-key distribution and the sender-key protocol each receive only the libsodium
        // binding and no storage.
        return SenderKeyDistribution(lazySodium)
    }

    @Provides
    @Singleton
    fun provideSenderKeyProtocol(
        lazySodium: LazySodiumAndroid
    ): SenderKeyProtocol {
        return SenderKeyProtocol(lazySodium)
    }

    @Provides
    @Singleton
    fun provideGroupKeyRotationManager(
        lazySodium: LazySodiumAndroid,
        databaseHolder: DatabaseHolder,
        senderKeyDistribution: SenderKeyDistribution
    ): GroupKeyRotationManager {
        // Rotation reuses the SenderKeyDistribution singleton above and reaches storage only
        // through the DatabaseHolder.
        return GroupKeyRotationManager(lazySodium, databaseHolder, senderKeyDistribution)
    }
}
